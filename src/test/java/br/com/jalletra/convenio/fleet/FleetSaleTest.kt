/*
 * Drives MainActivity under Robolectric through the fleet sale screen by screen, then checks that
 * the sale reaches the fleet rows of the WebPosServer and leaves the Room table behind
 * TransactionsDAO. The helpers chain: driveToKmScreen builds the activity and taps through card
 * and value, driveToFuelScreen goes on with km, litres and driver id, and each step waits in
 * screen until the NavController has reached the next destination. waitFor polls with a 15 second
 * limit, idling the main looper each round, since results such as the synced row come in while the
 * test thread sleeps between polls. The sync tests skip the UI: they store a sale with
 * SaveTransactionOnDatabaseUseCase and run the sync use case or the repository directly.
 */
package br.com.jalletra.convenio.fleet

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.jalletra.convenio.R
import br.com.jalletra.convenio.data.model.PaymentData
import br.com.jalletra.convenio.data.repo.SettingsRepository
import br.com.jalletra.convenio.data.repo.VecFleetRepositoryImpl
import br.com.jalletra.convenio.data.source.retrofit.exceptions.UnauthorizedException
import br.com.jalletra.convenio.data.source.retrofit.response.AutorizCompraResponse
import br.com.jalletra.convenio.data.source.retrofit.services.RVCardsSyncAPI
import br.com.jalletra.convenio.data.source.room.dao.TransactionsDAO
import br.com.jalletra.convenio.domain.params.SaveTransactionOnDatabaseParams
import br.com.jalletra.convenio.domain.usecase.transactions.SaveTransactionOnDatabaseUseCase
import br.com.jalletra.convenio.domain.usecase.transactions.SyncTransactionsUseCase
import br.com.jalletra.convenio.host.HostRule
import br.com.jalletra.convenio.ui.commom.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import webpos.WebPosServer
import java.io.File
import java.net.URI
import java.nio.file.Paths

/**
 * The fleet sale from the home tile "Frota" to its receipt, stored in Room and synced to
 * the fleet API replacement; then the rules the job rests on.
 */
@RunWith(AndroidJUnit4::class)
class FleetSaleTest {

    /**
     * Its server is replaced when a test restarts it, so the rule's after() stops the running one.
     */
    @get:Rule
    val host = HostRule()

    private val koin get() = GlobalContext.get()
    /**
     * Looked up in Koin on each use, since HostRule stops Koin after every test.
     */
    private val dao get() = koin.get<TransactionsDAO>()
    /**
     * Set by driveToKmScreen; navHost and screen read it, so they work only after a drive helper
     * has run.
     */
    private lateinit var activity: FragmentActivity

    @Before
    fun saveStoreCode() = runBlocking {
        // Unit keeps the @Before method void, as JUnit requires.
        koin.get<SettingsRepository>().saveStoreCode(STORE)
        Unit
    }

    @Test
    fun fleetSaleShowsItsReceiptAndIsSyncedToTheFleetApi() {
        // Stops at the fuel type screen with km 45200, litres "3000" and driver id "7788" already
        // entered.
        val fuel = driveToFuelScreen()
        fuel.findViewById<CheckBox>(R.id.checkOptionDiesel)!!.performClick()
        next(fuel)
        // No button is pressed after the PIN: setting the text is enough to send the sale, and the
        // voucher screen is awaited straight away.
        screen(R.id.transactionPasswordFragment).findViewById<EditText>(R.id.pin_field)!!.setText(PIN)

        val voucher = screen(R.id.voucherCustomerFragment)
        assertNotNull(voucher.findViewById<ImageView>(R.id.img_voucher)!!.drawable)
        // The voucher screen's "voucher" argument is the path of the receipt file written for this
        // sale.
        val receipt = navHost().childFragmentManager.primaryNavigationFragment!!.requireArguments().getString("voucher")
        assertTrue(File(receipt!!).length() > 0)

        // singleOrNull keeps waiting while there is no row, so the test goes on only once exactly
        // one sale has arrived.
        val row = waitFor("the sale at the fleet API") { host.server.fleetRows().singleOrNull() }
        // The values typed on the screens as the fleet API receives them: litres "3000" unchanged,
        // the value typed as 18000 as "180,0", plus the store code saved before the test.
        listOf(
            "\"n_card\":\"$CARD\"", "\"km\":\"45200\"", "\"qtde_litros\":\"3000\"", "\"valor_total\":\"180,0\"",
            "\"matricula\":\"7788\"", "\"type_fuel\":\"diesel\"", "\"cod_pdv\":\"$STORE\""
        ).forEach { assertTrue("$it in $row", row.contains(it)) }
        // takeIf turns false into null, so polling goes on until sync has emptied the table.
        waitFor("the sale gone from Room") { dao.getAll().isEmpty().takeIf { it } }
    }

    @Test
    fun withNoFuelTypeChosenTheFuelScreenStaysWithItsMessage() {
        val fuel = driveToFuelScreen()
        // Next without ticking any fuel type.
        next(fuel)
        // Runs the posted work so the toast has been shown before it is read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(R.id.typeFuelFragment, navHost().navController.currentDestination?.id)
        assertEquals("Selecione o tipo de combustível!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aKmTextWithMoreDigitsThanANumberHoldsKeepsTheLastReading() {
        val km = driveToKmScreen()
        km.findViewById<EditText>(R.id.editTextRefund)!!.setText("45200")
        // Twenty digits exceed the largest Long, 9223372036854775807, which has nineteen, so this
        // text cannot be read as a number and the km read from "45200" stays.
        km.findViewById<EditText>(R.id.editTextRefund)!!.setText("99999999999999999999")
        next(km)
        screen(R.id.qtdLitrosFragment)

        // The km screen passes its PaymentData on in the arguments of the litres screen.
        val paymentData = navHost().childFragmentManager.primaryNavigationFragment!!.requireArguments()
            .getParcelable<PaymentData>("paymentData")!!
        assertEquals(45200L, paymentData.numberKm)
    }

    @Test
    fun syncWithTheApiDownKeepsTheSaleForTheNextSync() = runBlocking {
        // The use case returns Unit once the sale is stored.
        assertEquals(Unit, koin.get<SaveTransactionOnDatabaseUseCase>().execute(storedSale()))
        host.server.stop()

        // With nothing listening, sync returns null and the stored sale remains.
        assertNull(koin.get<SyncTransactionsUseCase>().execute(Unit))
        assertEquals(1, dao.getAll().size)

        // Restarted on the port of the sync URL, since the app reads its base URLs once; assigned
        // to host.server so the rule stops this instance after the test.
        host.server = WebPosServer.start(URI(System.getProperty("vecfleet.sync.url")).port, Paths.get("stubs/webpos/cards.txt"))
        assertEquals(Unit, koin.get<SyncTransactionsUseCase>().execute(Unit))
        assertEquals(1, host.server.fleetRows().size)
        assertTrue(dao.getAll().isEmpty())
    }

    @Test
    fun syncRefusedWith401KeepsTheSale() = runBlocking {
        koin.get<SaveTransactionOnDatabaseUseCase>().execute(storedSale())
        // The sync API without the token interceptor: the request carries no token.
        val noToken = Retrofit.Builder().baseUrl(System.getProperty("vecfleet.sync.url")!!)
            .addConverterFactory(GsonConverterFactory.create()).build().create(RVCardsSyncAPI::class.java)
        // The other two constructor arguments come from Koin by their inferred types.
        val repository = VecFleetRepositoryImpl(dao, noToken, koin.get(), koin.get())

        // assertThrows takes a plain lambda, so the suspending sync runs inside its own
        // runBlocking.
        assertThrows(UnauthorizedException::class.java) { runBlocking { repository.syncTransactions() } }
        assertEquals(1, dao.getAll().size)
        // The refused request stored nothing on the server.
        assertTrue(host.server.fleetRows().isEmpty())
    }

    /**
     * An authorized response with id "100001" and the fleet payment the UI test types, value 18000
     * and litres 3000.
     */
    private fun storedSale() = SaveTransactionOnDatabaseParams(
        AutorizCompraResponse("100001", "A", "Transação autorizada", null, null),
        PaymentData(CARD, 18000, PIN, numberKm = 45200, qtdLitros = 3000, matricula = "7788", typeFuel = "diesel")
    )

    /** Home tile "Frota", typed card, value, km, litres and driver id, up to the fuel type screen. */
    private fun driveToFuelScreen(): View {
        driveToKmScreen()
        type(R.id.numberKmFragment, R.id.editTextRefund, "45200")
        type(R.id.qtdLitrosFragment, R.id.editTextRefund, "3000")
        type(R.id.matriculaFragment, R.id.editTextRefund, "7788")
        return screen(R.id.typeFuelFragment)
    }

    /** Home tile "Frota", typed card and value, up to the km screen. */
    private fun driveToKmScreen(): View {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val menu = screen(R.id.nav_home).findViewById<RecyclerView>(R.id.rv_menu)!!
        // Position 5 of the home menu is the "Frota" tile; its view holder exists only once the
        // RecyclerView has laid it out.
        waitFor("the Frota tile") { menu.findViewHolderForAdapterPosition(5) }
            .itemView.findViewById<View>(R.id.cv_menu)!!.performClick()
        // Chooses typing the card number instead of reading a card.
        screen(R.id.swipeCardFragment).findViewById<View>(R.id.btn_input_card_number)!!.performClick()

        val card = screen(R.id.inputCardNumberFragment)
        card.findViewById<EditText>(R.id.edt_input_card_number)!!.setText(CARD)
        // Next is enabled only once the typed number is accepted.
        waitFor("the card accepted") { card.findViewById<View>(R.id.btn_next_step)!!.takeIf { it.isEnabled } }
        next(card)
        type(R.id.transactionValueFragment, R.id.editTextNumber, "18000")
        return screen(R.id.numberKmFragment)
    }

    /**
     * Waits for the destination, fills the field and presses Next on that screen.
     */
    private fun type(destination: Int, field: Int, text: String) {
        val view = screen(destination)
        view.findViewById<EditText>(field)!!.setText(text)
        next(view)
    }

    private fun next(view: View) {
        view.findViewById<View>(R.id.btn_next_step)!!.performClick()
    }

    private fun navHost() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

    /** The view of the screen shown once navigation has reached the destination. */
    private fun screen(destination: Int): View = waitFor("screen ${activity.resources.getResourceEntryName(destination)}") {
        // Null until the controller is at the destination and its fragment has a view, which keeps
        // waitFor polling.
        navHost().takeIf { it.navController.currentDestination?.id == destination }
            ?.childFragmentManager?.primaryNavigationFragment?.view
    }

    private fun <T : Any> waitFor(what: String, value: () -> T?): T {
        // Fifteen seconds from the first call, checked after each attempt.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // Runs the main-thread work posted since the last round before the value is read.
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            // Fails the test with the awaited thing named, rather than hanging.
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    private companion object {
        /**
         * Sent as cod_pdv, which the sync test expects in the fleet row.
         */
        const val STORE = "1234"
        const val CARD = "6363000000000001"
        const val PIN = "1234"
    }
}
