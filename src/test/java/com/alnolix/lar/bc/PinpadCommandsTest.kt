package com.alnolix.lar.bc

import android.os.Build
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alnolix.lar.apos.sal.KeyMapper
import br.com.jalletra.convenio.host.HostRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/**
 * The library's other commands through Pinpad.build and the stand-in devices, one per command
 * group, then the error paths the code checks.
 */
@RunWith(AndroidJUnit4::class)
class PinpadCommandsTest {

    @get:Rule
    val host = HostRule()

    private val calls = Calls()
    private lateinit var pp: Pinpad

    /** GPN: DUKPT (3), key 01, no working key, the PAN (size and A19), PIN of 4 to 12 digits, the prompt. */
    private val gpn = "3" + "01" + z(32) + "16" + PAN.padEnd(19) + "04" + "12" + "SENHA".padEnd(32)

    @Before
    fun open() {
        pp = buildPinpad(calls)
        assertEquals(Pinpad.PP_OK, pp.open())
    }

    @After
    fun close() {
        pp.close()
    }

    /** The clear ISO-0 block of PIN 1234 as the PIN pad stand-in gives it: the PIN field xor the PAN digits the library hands it. */
    private fun pinBlock(pan: String) =
        "041234FFFFFFFFFF".zip(pan.takeLast(16)) { a, b -> "%X".format(a.digitToInt(16) xor b.digitToInt(16)) }.joinToString("")

    @Test
    fun pinEnteredGivesItsBlock() {
        val results = Results()
        assertEquals(Pinpad.PP_OK, pp.getPIN(gpn, results))
        devices.pinpad.keys("1234")
        val out = results.take()
        assertEquals(Pinpad.PP_OK, out.resultCode)
        // PIN block H16, then the KSN H20
        assertEquals(pinBlock(PAN), out.output.substring(0, 16))
        assertEquals(36, out.output.length)
        assertEquals(listOf("pin SENHA 0", "pin SENHA 1", "pin SENHA 2", "pin SENHA 3", "pin SENHA 4"),
            calls.seen.filter { it.startsWith("pin") })
    }

    @Test
    fun chipSaleFromGetCardToFinish() {
        loadTables(pp, "01", "0000000001")
        // 9F34 02: the card asks for an online PIN; its cryptogram stays the default ARQC
        devices.ic.insert(chipCard("9F34" to "020000"))
        val card = Results()
        assertEquals(Pinpad.PP_OK, pp.getCard(gcr("01", "0000000001"), card))
        assertEquals("03", card.take().output.substring(0, 2))

        // amount, other amount, language, CVM flag, PIN flag, PIN mode DUKPT and key 01, no key,
        // contactless fields, no TLVs, tags 9F02 and 95 in the output, no unformatted tags
        val goc = "000000001000" + z(12) + "0" + "0" + "0" + "3" + "01" + z(32) + "0" + z(8) + "00" + z(8) + "00" +
            "000" + "0039F0295" + "000"
        val chip = Results()
        assertEquals(Pinpad.PP_OK, pp.goOnChip(goc, chip))
        devices.pinpad.keys("1234")
        val out = chip.take()
        assertEquals(Pinpad.PP_OK, out.resultCode)
        // status 2 (online), no signature, no offline PIN, 0 tries, not blocked, online PIN
        // entered, its block, the KSN, then the tags asked for with their size in bytes
        assertEquals("200001", out.output.substring(0, 6))
        assertEquals(pinBlock(PAN), out.output.substring(6, 22))
        assertEquals("009" + "9F0206000000001000" + "000", out.output.substring(42))

        // approved online with response code 00, no issuer data; tag 8A asked for
        val fnc = pp.finishChip("1" + "0" + "00" + "000" + "000", "8A")
        assertEquals(PinpadOutput.FNC, fnc.command)
        assertEquals(Pinpad.PP_OK, fnc.resultCode)
        // approved (0), the tags asked for, no issuer script, no issuer data
        assertEquals("0" + "004" + "8A023030" + "00" + "000", fnc.output)
    }

    @Test
    fun tableLoadSeenByPendingGetCard() {
        val version = "0000000043"
        val card = Results()
        assertEquals(Pinpad.PP_TABEXP, pp.getCard(gcr("03", version), card))
        // another get card meanwhile is refused and takes nothing over from the pending one
        assertEquals(Pinpad.PP_INVCALL, pp.getCard(gcr("09", version), Results()))
        // still expired: refused, and the get card keeps waiting
        assertEquals(Pinpad.PP_TABEXP, pp.resumeGetCard())
        loadTables(pp, "03", version)
        assertEquals(version, pp.getTimeStamp("03").output)
        assertEquals(Pinpad.PP_OK, pp.resumeGetCard())
        devices.mag.swipe(null, "$PAN=301210100000000000", null)
        val out = card.take()
        assertEquals(Pinpad.PP_OK, out.resultCode)
        // magnetic card (00) read
        assertEquals("00", out.output.substring(0, 2))
        assertEquals("35$PAN=301210100000000000", out.output.substring(87, 124))
    }

    @Test
    fun infoAndTimeStamp() {
        val info = pp.getInfo("00")
        assertEquals(Pinpad.PP_OK, info.resultCode)
        // manufacturer A20, model A19, contactless N1, firmware A20
        assertEquals(Build.MANUFACTURER.padEnd(20) + Build.MODEL.padEnd(19) + "1", info.output.substring(0, 40))
        assertEquals(60, info.output.length)
        // no tables loaded for acquirer 04
        assertEquals("0000000000", pp.getTimeStamp("04").output)
    }

    @Test
    fun keyMapWithoutWorkingKeysKeepsTheirDefaults() {
        // a key map of the device's parameter files with a DUKPT PIN key only
        devices.paramFile("NOWK.INI", mapOf("DUKPT_3DES_PIN" to "1"))
        val keys = KeyMapper(hashMapOf("context" to RuntimeEnvironment.getApplication(), "keymap" to "NOWK.INI"))
        // PIN (0) and data (1) working keys
        assertEquals(listOf(3, 4), listOf(keys.workingKey(0), keys.workingKey(1)))
    }

    @Test
    fun badInputLayoutsRefused() {
        assertEquals(Pinpad.PP_INVPARM, pp.getPIN(gpn.substring(0, 40), Results()))
        assertEquals(Pinpad.PP_INVPARM, pp.getCard("01", Results()))
        assertEquals(Pinpad.PP_INVPARM, pp.getInfo("01").resultCode)
        assertEquals(Pinpad.PP_INVPARM, pp.getTimeStamp("x").resultCode)
        assertEquals(Pinpad.PP_INVPARM, pp.tableLoadInit("0x0000000001"))
        assertEquals(Pinpad.PP_OK, pp.tableLoadInit("05" + "0000000001"))
        // a record of an unknown type, and a record count the data does not hold
        assertEquals(Pinpad.PP_INVPARM, pp.tableLoadRec("01" + sized("9" + REVOKED.substring(1))))
        assertEquals(Pinpad.PP_INVPARM, pp.tableLoadRec("02" + sized(REVOKED)))
        assertEquals(Pinpad.PP_INVPARM, pp.finishChip("1").resultCode)
    }

    @Test
    fun commandWhileAnotherPendingRefused() {
        assertEquals(Pinpad.PP_INVCALL, pp.tableLoadRec("01" + sized(REVOKED)))
        assertEquals(Pinpad.PP_INVCALL, pp.tableLoadEnd())
        assertEquals(Pinpad.PP_INVCALL, pp.goOnChip(z(100), Results()))
        // a get card waiting for its tables
        assertEquals(Pinpad.PP_TABEXP, pp.getCard(gcr("06", "0000000001"), Results()))
        assertEquals(Pinpad.PP_INVCALL, pp.finishChip("1" + "0" + "00" + "000" + "000" + "000").resultCode)
        // commands this terminal has no counterpart for
        assertEquals(Pinpad.PP_INVMODEL, pp.getKey(Results()))
        assertEquals(Pinpad.PP_INVMODEL, pp.ownerLock1(""))
    }

    @Test
    fun abortDuringPinEntryCancels() {
        val results = Results()
        assertEquals(Pinpad.PP_OK, pp.getPIN(gpn, results))
        pp.abort()
        assertEquals(Pinpad.PP_CANCEL, results.take().resultCode)
        assertTrue(calls.seen.toString(), "abort" in calls.seen)
    }
}
