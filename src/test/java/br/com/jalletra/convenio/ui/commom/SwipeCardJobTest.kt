/*
 * Tests the swipe screen with Robolectric and the pinpad library directly. The UI tests first save
 * a store code so that Home opens with no dialog. They then tap a tile, present a card at
 * devices.mag or devices.ic, and wait for the next destination. The local waitFor moves the main
 * looper's clock forward, so delayed posts run. The last two tests collect the library's answers
 * through Calls and Results, whose queue gets each output.
 */
package br.com.jalletra.convenio.ui.commom

import android.os.Looper
import android.os.Parcelable
import android.view.View
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.jalletra.convenio.R
import br.com.jalletra.convenio.data.model.PaymentData
import br.com.jalletra.convenio.data.model.RefundData
import br.com.jalletra.convenio.data.repo.SettingsRepository
import br.com.jalletra.convenio.host.HostRule
import br.com.jalletra.convenio.utils.PinPadManager
import com.alnolix.lar.bc.Calls
import com.alnolix.lar.bc.PAN
import com.alnolix.lar.bc.Pinpad
import com.alnolix.lar.bc.PinpadOutput
import com.alnolix.lar.bc.Results
import com.alnolix.lar.bc.buildPinpad
import com.alnolix.lar.bc.chipCard
import com.alnolix.lar.bc.devices
import com.alnolix.lar.bc.gcr
import com.alnolix.lar.bc.loadTables
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The swipe job: from a home tile through the swipe screen (PinpadViewModel -> PinPadManager ->
 * Pinpad checkEvent "0110") to the next screen of the flow with the card number of track 2; and
 * the library's other read (getCard) and abort as the app's pinpad offers them.
 */
@RunWith(AndroidJUnit4::class)
class SwipeCardJobTest {

    @get:Rule
    val host = HostRule()

    /**
     * This is a track 2 without sentinels, and the flows must carry the part before '=' on as the
     * card number.
     */
    private val track2 = "$PAN=301210100000000000"

    /**
     * It checks before idling, and idleFor advances the looper clock by 50 ms each turn so
     * postDelayed work runs; 500 turns with 20 ms sleeps give at least 10 s of real time.
     */
    private fun <T : Any> waitFor(what: String, value: () -> T?): T {
        repeat(500) {
            value()?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * true.takeIf { done() } is non-null only once done holds, which turns a condition into a
     * waitFor value.
     */
    private fun waitUntil(what: String, done: () -> Boolean) = waitFor(what) { true.takeIf { done() } }

    /** Home with a store code saved, so no store-code dialog. */
    private fun home(): Pair<MainActivity, NavController> {
        // The code is saved before the activity is built, so Home finds it and asks for none.
        runBlocking { GlobalContext.get().get<SettingsRepository>().saveStoreCode("0001") }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val nav = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        return activity to nav
    }

    private fun tapTile(activity: MainActivity, nav: NavController, position: Int) {
        val menu = waitFor("home") { activity.findViewById<RecyclerView>(R.id.rv_menu) }
        // Scrolling makes sure a far tile such as 5 gets a view holder.
        menu.scrollToPosition(position)
        waitFor("tile $position") { menu.findViewHolderForAdapterPosition(position) }
            .itemView.findViewById<View>(R.id.cv_menu)!!.performClick()
        // Every tile tapped here must lead to the swipe screen; the reprint and report tiles would
        // time out.
        waitUntil("swipe screen") { nav.currentDestination?.id == R.id.swipeCardFragment }
    }

    @Test
    fun swipedCardGoesOnToEachFlow() {
        // Each Triple is the tile, the destination expected after the swipe, and the argument key
        // that holds the card data.
        val (activity, nav) = home()
        // tiles: sale, void, balance, fleet
        listOf(
            Triple(0, R.id.transactionValueFragment, "paymentData"),
            Triple(1, R.id.nav_refund, "refundData"),
            Triple(3, R.id.transactionPasswordFragment, "paymentData"),
            Triple(5, R.id.transactionValueFragment, "paymentData")
        ).forEach { (tile, next, key) ->
            tapTile(activity, nav, tile)
            // Track 1 carries its sentinels here, and track 3 is absent.
            devices.mag.swipe("%B$PAN^DOE/JOHN^30121010000000000000?", track2, null)
            waitUntil("screen after tile $tile") { nav.currentDestination?.id == next }
            val data = nav.currentBackStackEntry!!.arguments!!.getParcelable<Parcelable>(key)
            // The void flow carries RefundData and the others PaymentData; if data is neither, the
            // cast to RefundData throws.
            assertEquals("tile $tile", PAN, (data as? PaymentData)?.cardNumber ?: (data as RefundData).cardNumber)
            // Popping to nav_home, not inclusive, leaves Home on top for the next tile.
            nav.popBackStack(R.id.nav_home, false)
            // the swipe screen closes the pinpad as it goes: let that happen before the next tile
            waitUntil("swipe screen gone") {
                activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager
                    .fragments.none { it is SwipeCardFragment }
            }
        }
    }

    @Test
    fun chipInsteadOfSwipeShowsMessageAndListensAgain() {
        val (activity, nav) = home()
        tapTile(activity, nav, 0)
        // A chip card is inserted while the screen waits for a swipe.
        devices.ic.insert(chipCard())
        waitUntil("message") { ShadowToast.getTextOfLatestToast() == "Passe o cartão ou digite" }
        // The card is removed before the swipe, and reaching the value screen shows the screen
        // listens again after the message.
        devices.ic.insert(null)
        devices.mag.swipe(null, track2, null)
        waitUntil("value screen") { nav.currentDestination?.id == R.id.transactionValueFragment }
    }

    @Test
    fun getCardOfChipCardGivesItsPan() {
        // Here the pinpad is built directly rather than through PinPadManager.
        val pp = buildPinpad(Calls())
        pp.open()
        loadTables(pp, "07", "0000000007")
        devices.ic.insert(chipCard())
        val results = Results()
        // gcr names the same acquirer and table version that loadTables loaded; PP_OK only starts
        // the read, and the output arrives at results.
        assertEquals(Pinpad.PP_OK, pp.getCard(gcr("07", "0000000007"), results))
        val out = results.take()
        // For the offsets checked below, a 9-character header plus 78, 39 and 107 for the tracks
        // ends at 233, and 2 + 19 + 2 + 16 = 39 characters end at 272.
        assertEquals(Pinpad.PP_OK, out.resultCode)
        // chip card (03), read, application type 01 of acquirer 01 record 01
        assertEquals("030010701", out.output.substring(0, 9))
        // after the three tracks (2 + 76, 2 + 37, 3 + 104): the PAN with its size, the PAN
        // sequence number and the application label
        assertEquals("16" + PAN.padEnd(19) + "01" + "MASTERCARD".padEnd(16), out.output.substring(233, 272))
        pp.close()
    }

    @Test
    fun abortEndsPendingCheck() = runBlocking<Unit> {
        PinPadManager.open()
        val aborted = Results()
        // PP_OK means the check is pending, and its output would go to aborted.
        assertEquals(Pinpad.PP_OK, PinPadManager.checkEvent("0110", Calls(), aborted))
        PinPadManager.abort()
        devices.mag.swipe(null, track2, null)
        // The sleep gives the library 300 ms to deliver, and poll returns null at once on an empty
        // queue.
        Thread.sleep(300)
        assertNull(aborted.q.poll())
        // the card is still there for the next check
        val next = Results()
        assertEquals(Pinpad.PP_OK, PinPadManager.checkEvent("0110", Calls(), next))
        // The swipe made after the abort is reported to the new check as a CKE output.
        assertEquals(PinpadOutput.CKE, next.take().command)
        PinPadManager.close()
    }
}
