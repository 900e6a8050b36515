/*
 * Checks what Home, Settings and the home tiles show and where they lead, with MainActivity driven
 * through TerminalUser, which idles the main looper until a view or value appears. Within one
 * test, the store code lives in the SettingsRepository held by Koin's GlobalContext, so a second
 * start() sees a code saved before it. Settings is reached through drawer, and settingsStoreCode
 * waits for non-empty code text, so it is used only where a code is expected.
 */
package br.com.jalletra.convenio.ui

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.jalletra.convenio.R
import br.com.jalletra.convenio.data.repo.SettingsRepository
import br.com.jalletra.convenio.host.HostRule
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext

/**
 * The start (home tiles, store code asked for and kept), the settings job and the first
 * screen of each home tile, through the real App and MainActivity.
 */
@RunWith(AndroidJUnit4::class)
class StartAndSettingsTest {

    @get:Rule
    val host = HostRule()

    /**
     * JUnit builds a new test instance for each test method, so this user and its activity are
     * never shared between tests.
     */
    private val user = TerminalUser()

    @Test
    fun homeShowsSixTilesAndKeepsTheStoreCodeAskedForAtFirstStart() {
        user.start()
        // The tiles get view holders only after layout, so each title is read once waitFor has
        // idled until that position is bound.
        val menu = user.screen(R.id.nav_home).findViewById<RecyclerView>(R.id.rv_menu)!!
        val titles = (0 until 6).map {
            user.waitFor("tile $it") { menu.findViewHolderForAdapterPosition(it) }
                .itemView.findViewById<TextView>(R.id.txt_menu_title)!!.text.toString()
        }
        // Order matters: positions 0 to 5 are sale, void, reprint, balance, report and fleet, the
        // indexes the other tests tap.
        val expected = listOf(R.string.menu_sale, R.string.menu_void, R.string.menu_reprint, R.string.menu_balance,
            R.string.menu_report, R.string.menu_frota).map { user.activity.getString(it) }
        assertEquals(expected, titles)
        // Reading six titles cannot show a seventh tile, so the adapter's count is checked as
        // well.
        assertEquals(6, menu.adapter!!.itemCount)

        user.saveStoreCode("0042")
        // The dialog saves in the background after it closes.
        user.waitFor("the code saved") {
            // takeIf gives null until the repository returns "0042", which keeps waitFor polling.
            GlobalContext.get().get<SettingsRepository>().getStoreCode().takeIf { it == "0042" }
        }

        // Started again, the app asks for no code and shows the kept one.
        user.start()
        // waitFor cannot prove that something is absent, so settle idles for about half a second
        // (25 turns of 20 ms) before the dialog is expected to be missing.
        user.settle()
        assertNull(user.storeCodeDialog())
        assertEquals("0042", settingsStoreCode().text.toString())
    }

    @Test
    fun settingsShowsAndChangesTheStoreCodeAndHomeAsksAgainWhenItIsEmptied() {
        user.startWithStoreCode("1234")
        val storeCode = settingsStoreCode()
        assertEquals("1234", storeCode.text.toString())

        user.click(user.screen(R.id.nav_settings), R.id.img_edit_store_code)
        user.saveStoreCode("5678")
        // This waits on the TextView captured above, so Settings must still be the shown screen.
        user.waitFor("the new code shown") { storeCode.takeIf { it.text.toString() == "5678" } }

        user.click(user.screen(R.id.nav_settings), R.id.img_edit_store_code)
        // settingsStoreCode cannot be used after this, since it waits for non-empty text.
        user.saveStoreCode("")
        user.waitFor("the code emptied") { storeCode.takeIf { it.text.isEmpty() } }

        drawer(R.id.nav_home)
        user.screen(R.id.nav_home)
        user.waitFor("the store-code dialog at Home") { user.storeCodeDialog() }
    }

    @Test
    fun eachHomeTileOpensItsFirstScreen() {
        user.startWithStoreCode("1234")
        // Sale, void, balance and fleet read the card first; reprint is covered by ReceiptJobsTest.
        for (tile in listOf(0, 1, 3, 5)) {
            user.tapTile(tile)
            user.screen(R.id.swipeCardFragment)
            // Back returns to Home, and tapTile's screen(nav_home) waits for it before the next
            // tap.
            user.activity.onBackPressedDispatcher.onBackPressed()
        }
        user.tapTile(4)
        user.waitFor("the report's date picker") {
            // singleOrNull gives null for zero or several pickers, so this waits for exactly one
            // that is showing.
            user.activity.supportFragmentManager.fragments.filterIsInstance<MaterialDatePicker<*>>()
                .singleOrNull()?.dialog?.takeIf { it.isShowing }
        }
        // The report tile opens its picker over Home without navigating.
        assertEquals(R.id.nav_home, user.nav.currentDestination?.id)
    }

    /** Through the drawer, as the user opens a section. */
    private fun drawer(item: Int) {
        // Flags 0 run the item's action as a tap would, and idle lets the navigation run on the
        // main looper.
        user.activity.findViewById<NavigationView>(R.id.nav_view)!!.menu.performIdentifierAction(item, 0)
        user.idle()
    }

    private fun settingsStoreCode(): TextView {
        drawer(R.id.nav_settings)
        val storeCode = user.screen(R.id.nav_settings).findViewById<TextView>(R.id.txt_store_code)!!
        // An empty code makes this time out after 20 seconds.
        return user.waitFor("the store code shown") { storeCode.takeIf { it.text.isNotEmpty() } }
    }
}
