package br.com.jalletra.convenio.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import br.com.jalletra.convenio.R
import br.com.jalletra.convenio.ui.commom.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Drives the app's screens as a user at the terminal does, for the UI tests of this package: work
 * the app runs on Dispatchers.IO is waited for by idling the main looper until the screen shows it.
 */
class TerminalUser {

    lateinit var activity: MainActivity

    val nav: NavController
        get() = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    /** Launches MainActivity (from the intent the app started, if given) on the home screen. */
    fun start(intent: Intent? = null): TerminalUser {
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        screen(R.id.nav_home)
        return this
    }

    /** Launches the app and saves the store code in the dialog Home opens when there is none. */
    fun startWithStoreCode(code: String): TerminalUser {
        start()
        saveStoreCode(code)
        return this
    }

    /** Types the code into the store-code dialog on screen and saves it. */
    fun saveStoreCode(code: String) {
        val dialog = waitFor("the store-code dialog") { storeCodeDialog() }
        dialog.findViewById<EditText>(R.id.edt_store_code)!!.setText(code)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the dialog closed") { dialog.takeUnless { it.isShowing } }
    }

    fun storeCodeDialog(): AlertDialog? = ShadowDialog.getShownDialogs()
        .lastOrNull { it.isShowing && it.findViewById<View>(R.id.edt_store_code) != null } as AlertDialog?

    /** The view of the screen shown once navigation has reached the destination. */
    fun screen(destination: Int): View = waitFor("screen ${activity.resources.getResourceEntryName(destination)}") {
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .takeIf { it.navController.currentDestination?.id == destination }
            ?.childFragmentManager?.primaryNavigationFragment?.view
    }

    /** The argument the current screen was opened with. */
    fun argument(name: String): String? =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment?.arguments?.getString(name)

    fun tapTile(position: Int) = tapRow(screen(R.id.nav_home), position, R.id.cv_menu)

    fun tapRow(screen: View, position: Int, item: Int) {
        val list = screen.findViewById<RecyclerView>(R.id.rv_menu)!!
        waitFor("row $position") { list.findViewHolderForAdapterPosition(position) }
            .itemView.findViewById<View>(item)!!.performClick()
        idle()
    }

    /** On the swipe screen: "digitar", the card number typed, then next. */
    fun typeCard(card: String) {
        click(screen(R.id.swipeCardFragment), R.id.btn_input_card_number)
        val screen = screen(R.id.inputCardNumberFragment)
        type(screen, R.id.edt_input_card_number, card)
        waitFor("the card accepted") { screen.findViewById<View>(R.id.btn_next_step)!!.takeIf { it.isEnabled } }
        click(screen, R.id.btn_next_step)
    }

    fun type(screen: View, field: Int, text: String) {
        screen.findViewById<EditText>(field)!!.setText(text)
        idle()
    }

    fun click(screen: View, id: Int) {
        screen.findViewById<View>(id)!!.performClick()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the app's background work finish where the test checks that nothing happens. */
    fun settle() = repeat(25) {
        idle()
        Thread.sleep(20)
    }

    fun <T : Any> waitFor(what: String, value: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            idle()
            value()?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}
