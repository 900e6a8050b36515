package com.alnolix.lar.bc

import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.jalletra.convenio.host.HostRule
import com.usdk.apiservice.USDKDeviceService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** What the library asks of its caller, in order. */
internal class Calls : PinpadCallbacks {
    val seen = LinkedBlockingQueue<String>()
    override fun onShowMessage(messageId: Int, parameter: String?): Int = 0.also { seen.add("msg $messageId") }
    override fun onShowPinEntry(message: String?, amount: Long, numDigits: Int): Int =
        0.also { seen.add("pin $message $numDigits") }
    override fun onAbort() {
        seen.add("abort")
    }
    override fun onShowMenu(titleId: Int, titleParameter: String?, items: Array<String>, menuResult: PinpadCallbacks.MenuResult) {
        menuResult.setResult(0, 0)
    }
}

internal class Results : PinpadOutputHandler {
    val q = LinkedBlockingQueue<PinpadOutput>()
    override fun onPinpadResult(output: PinpadOutput) {
        q.add(output)
    }
    fun take(): PinpadOutput = q.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no result")
}

internal val devices get() = USDKDeviceService.devices()

/** The pinpad as the app builds it: the context as its only parameter. */
internal fun buildPinpad(calls: PinpadCallbacks): Pinpad =
    Pinpad.build(hashMapOf<String, Any>(Pinpad.PARAM_CONTEXT to RuntimeEnvironment.getApplication()), calls)!!

internal fun z(n: Int) = "0".repeat(n)
internal fun sized(record: String) = "%03d".format(record.length) + record

internal const val PAN = "5412345678901234"

/** A chip card: its tags as the EMV kernel reads them. */
internal fun chipCard(vararg more: Pair<String, String>) = hashMapOf(
    "4F" to "A0000000041010", "5A" to PAN, "5F24" to "301231", "5F34" to "01",
    "57" to "${PAN}D30121010000000000000F", "5F20" to "444F452F4A4F484E", *more
)

/** TLR records of acquirer tables: an AID (type 1), a CA public key (2), a revoked certificate (3). */
internal val AID = "1" + "01" + "07A0000000041010" + "01" + "MASTERCARD".padEnd(16) + "03" + "0002" + "0002" + "0002" +
    "076" + "986" + "2" + "123456789012345" + "5411" + "TERM0001" + "E0F0C8" + "6000F0A001" + "22" + z(30) +
    "00000000" + "R" + "0" + "0" + z(24) + "0002" + "000" + "0039F3704" + "Y1" + "0" + z(30)
internal const val CAPK = "2" + "01" + "A000000004" + "F1" + "103" + "008" + "0102030405060708" + "0" + "0000000000000000000000000000000000000000"
internal const val REVOKED = "3" + "01" + "A000000004" + "F1" + "000001"

/** Loads the tables of the acquirer with this version; every step must succeed. */
internal fun loadTables(pp: Pinpad, acquirer: String, version: String) {
    assertEquals(Pinpad.PP_OK, pp.tableLoadInit(acquirer + version))
    assertEquals(Pinpad.PP_OK, pp.tableLoadRec("02" + sized(AID) + sized(CAPK)))
    assertEquals(Pinpad.PP_OK, pp.tableLoadRec("01" + sized(REVOKED)))
    assertEquals(Pinpad.PP_OK, pp.tableLoadEnd())
}

/** GCR input: acquirer, application type 01, amount 10,00, date, time, table version, no filter, no contactless. */
internal fun gcr(acquirer: String, version: String) = acquirer + "01" + "000000001000" + "250101" + "120000" + version + "00" + "0"

/**
 * Pinpad.build and the commands the app's PinPadManager calls (open, checkEvent("0110"), close,
 * abort): input checks and the fixed-width events built from a card read at the stand-in readers.
 */
@RunWith(AndroidJUnit4::class)
class PinpadTest {

    @get:Rule
    val host = HostRule()

    private val calls = Calls()
    private lateinit var pp: Pinpad

    @Before
    fun build() {
        pp = buildPinpad(calls)
    }

    @After
    fun close() {
        pp.close()
    }

    @Test
    fun checkEventRefusesBadInput() {
        assertEquals(Pinpad.PP_NOTOPEN, pp.checkEvent("0110", Results()))
        assertEquals(Pinpad.PP_OK, pp.open())
        assertEquals(Pinpad.PP_ALREADYOPEN, pp.open())
        assertEquals(Pinpad.PP_INVPARM, pp.checkEvent("", Results()))
        assertEquals(Pinpad.PP_INVMODEL, pp.checkEvent("1000", Results()))
        assertEquals(Pinpad.PP_INVPARM, pp.checkEvent("01x0", Results()))
        assertEquals(Pinpad.PP_OK, pp.close())
        assertEquals(Pinpad.PP_NOTOPEN, pp.close())
    }

    @Test
    fun cardReadGivesFixedWidthEvents() {
        pp.open()
        val track1 = "%B$PAN^DOE/JOHN^30121010000000000000?"
        val track2 = ";$PAN=301210100000000000?"
        val track3 = "011234567890=0000"
        var results = Results()
        assertEquals(Pinpad.PP_OK, pp.checkEvent("0110", results))
        devices.mag.swipe(track1, track2, track3)
        // event 1, then each track with its size: 2 digits + 76, 2 digits + 37, 3 digits + 104
        assertEquals(
            "1" + "49" + track1.padEnd(76) + "37" + track2.padEnd(37) + "017" + track3.padEnd(104),
            results.take().apply { assertEquals(Pinpad.PP_OK, resultCode) }.output
        )

        results = Results()
        assertEquals(Pinpad.PP_OK, pp.checkEvent("0110", results))
        devices.ic.insert(chipCard())
        assertEquals("21", results.take().output)

        results = Results()
        assertEquals(Pinpad.PP_OK, pp.checkEvent("0020", results))
        devices.ic.insert(null)
        assertEquals("20", results.take().output)
    }
}
