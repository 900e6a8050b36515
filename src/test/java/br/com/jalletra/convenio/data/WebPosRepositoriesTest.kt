/*
 * Drives the transaction, user and report repositories taken from the global Koin container
 * against the WebPosServer that HostRule starts for each test. Before every test the store code is
 * saved, and every repository call answers with a pair of answer and failure, so each test
 * destructures both and checks that the failure is null before reading the answer. Results of one
 * call feed the next: the id a sale returns is the NSU a refund names, and sales and refunds made
 * in a test build the day a report then reads back. The last test stops the server and expects
 * every repository to give the same connection failure message.
 */
package br.com.jalletra.convenio.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.jalletra.convenio.data.model.PaymentData
import br.com.jalletra.convenio.data.model.RefundData
import br.com.jalletra.convenio.data.repo.ReportRepository
import br.com.jalletra.convenio.data.repo.SettingsRepository
import br.com.jalletra.convenio.data.repo.TransactionRepository
import br.com.jalletra.convenio.data.repo.UserRepository
import br.com.jalletra.convenio.data.source.pref.AppPreferences
import br.com.jalletra.convenio.host.HostRule
import br.com.jalletra.convenio.utils.formatToPattern
import br.com.jalletra.convenio.utils.getCalendarInstanceSPTimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext

/**
 * Sale, fleet sale, cancel, balance and report through the repositories the app takes from
 * Koin, against the SOAP replacement on localhost, then the rules they rest on.
 */
@RunWith(AndroidJUnit4::class)
class WebPosRepositoriesTest {

    /**
     * Starts the server before each test and stops it, and Koin, after it.
     */
    @get:Rule
    val host = HostRule()

    /**
     * Getters, not fields: HostRule stops Koin after each test, so the container and the
     * repositories are looked up again on every use instead of kept from an earlier one.
     */
    private val koin get() = GlobalContext.get()
    private val transactions get() = koin.get<TransactionRepository>()

    /**
     * Every sale and report below carries STORE unless a test switches the store code itself.
     */
    @Before
    fun saveStoreCode() = runBlocking {
        koin.get<SettingsRepository>().saveStoreCode(STORE)
        // runBlocking returns its last expression, so Unit makes this a void method as JUnit
        // requires of a @Before method.
        Unit
    }

    @Test
    fun saleIsAuthorizedWithItsNsuAndKeptAsLastSale() = runBlocking {
        // Two installments of a 2500 sale.
        val (response, failure) = transactions.doTransaction(sale(amount = 2500, installment = 2))

        assertNull(failure)
        assertEquals("A", response!!.status)
        assertTrue(response.id.isNotBlank())
        // The stored last sale is a text holding the response, so finding the id in it shows this
        // sale replaced whatever was kept before.
        assertTrue(koin.get<AppPreferences>().getString("last_sale").contains(response.id))
    }

    @Test
    fun fleetSaleIsAuthorized() = runBlocking {
        // Km and litres are set on the same PaymentData the plain sale uses, then sent through the
        // fleet call.
        val payment = sale(amount = 18000).apply { numberKm = 45200; qtdLitros = 30 }
        val (response, failure) = transactions.doTransactionFrota(payment)

        assertNull(failure)
        assertEquals("A", response!!.status)
        assertTrue(response.id.isNotBlank())
    }

    @Test
    fun cancelOfASaleByNsuIsAuthorized() = runBlocking {
        // The id of the sale's response is the NSU the refund cancels.
        val nsu = transactions.doTransaction(sale(amount = 1000)).first!!.id

        val (response, failure) = transactions.doRefund(RefundData(nsu, CARD, 1000))

        assertNull(failure)
        assertEquals("A", response!!.status)
    }

    @Test
    fun balanceAnswersTheAccountFigures() = runBlocking {
        // Only card and password are given; the amount keeps its default.
        val (balance, failure) = koin.get<UserRepository>().fetchBalance(PaymentData(CARD, password = PIN))

        assertNull(failure)
        assertEquals("0", balance!!.errorCode)
        // Figures the server holds for CARD, loaded by HostRule from stubs/webpos/cards.txt.
        assertEquals("1.500,00", balance.availableAmount)
        assertEquals("10/08/2025", balance.dueDate)
        assertEquals("120", balance.points)
    }

    @Test
    fun reportOfADayWithSeveralEntriesListsThemAll() = runBlocking {
        // Sale, its refund, then another sale: three entries for the same day and store.
        val nsu = transactions.doTransaction(sale(amount = 1000)).first!!.id
        transactions.doRefund(RefundData(nsu, CARD, 1000))
        transactions.doTransaction(sale(amount = 700))

        val (entries, failure) = koin.get<ReportRepository>().fetchReport(today())

        assertNull(failure)
        // Entries come back in the order the calls were made.
        assertEquals(listOf("V", "CV", "V"), entries!!.map { it.tpLancto })
        assertEquals(listOf("1000", "1000", "700"), entries.map { it.vlLancto })
    }

    @Test
    fun reportOfADayWithASingleEntryGivesAOneItemListOfThatStore() = runBlocking {
        // The 900 sale is made under another store and the code is put back, so only the 1234 sale
        // belongs to STORE and the report has exactly one item.
        koin.get<SettingsRepository>().saveStoreCode("0002")
        transactions.doTransaction(sale(amount = 900))
        koin.get<SettingsRepository>().saveStoreCode(STORE)
        transactions.doTransaction(sale(amount = 1234))

        val (entries, failure) = koin.get<ReportRepository>().fetchReport(today())

        assertNull(failure)
        assertEquals(1, entries!!.size)
        with(entries[0]) {
            assertEquals("V", tpLancto)
            assertEquals("1234", vlLancto)
            assertEquals(CARD, nuCartao)
        }
    }

    @Test
    fun wrongPinIsRefusedForSaleAndBalance() = runBlocking {
        // A good sale first, so the stored last sale holds something to compare after the refusal.
        val lastSale = transactions.doTransaction(sale(amount = 1000)).first!!.id

        // Same sale with a wrong password.
        val (refused, _) = transactions.doTransaction(sale(amount = 1000).apply { password = "9999" })
        assertEquals("R", refused!!.status)
        assertEquals("Senha inválida", refused.msg)
        // The refused sale leaves the stored last sale as it was.
        assertTrue(koin.get<AppPreferences>().getString("last_sale").contains(lastSale))

        val (balance, _) = koin.get<UserRepository>().fetchBalance(PaymentData(CARD, password = "9999"))
        // A refused balance still comes as an answer, with an error code other than "0", not as a
        // failure.
        assertTrue(balance!!.errorCode != "0")
        assertEquals("Senha inválida", balance.msg)
    }

    @Test
    fun saleAboveTheBalanceIsRefused() = runBlocking {
        val (response, failure) = transactions.doTransaction(
            PaymentData("6363000000000002", amount = 5001, password = "4321")
        )

        assertNull(failure)
        assertEquals("R", response!!.status)
        assertEquals("Saldo insuficiente", response.msg)
    }

    @Test
    fun cancelOfAnUnknownOrAlreadyCancelledNsuIsRefused() = runBlocking {
        // An NSU never issued by the server.
        val unknown = transactions.doRefund(RefundData("999999", CARD, 1000)).first!!
        assertEquals("E", unknown.status)

        val nsu = transactions.doTransaction(sale(amount = 1000)).first!!.id
        assertEquals("A", transactions.doRefund(RefundData(nsu, CARD, 1000)).first!!.status)
        // The same NSU cancelled twice: the first refund is accepted, the second refused with its
        // own message.
        val again = transactions.doRefund(RefundData(nsu, CARD, 1000)).first!!
        assertEquals("E", again.status)
        assertEquals("Transação já cancelada", again.msg)
    }

    @Test
    fun repositoriesReturnAFailureWhenNothingListens() = runBlocking {
        // Nothing listens on the port any more; each repository then gives a null answer and a
        // failure with this message.
        host.server.stop()
        val expected = "Erro ao estabelecer conexão com o servidor"

        val (response, saleFailure) = transactions.doTransaction(sale(amount = 1000))
        assertNull(response)
        assertEquals(expected, saleFailure!!.message)

        val (balance, balanceFailure) = koin.get<UserRepository>().fetchBalance(PaymentData(CARD, password = PIN))
        assertNull(balance)
        assertEquals(expected, balanceFailure!!.message)

        val (entries, reportFailure) = koin.get<ReportRepository>().fetchReport(today())
        assertNull(entries)
        assertEquals(expected, reportFailure!!.message)
    }

    /**
     * A sale on CARD with PIN; installment defaults to 1.
     */
    private fun sale(amount: Long, installment: Int = 1) =
        PaymentData(CARD, amount = amount, password = PIN, installment = installment)

    /**
     * Today as dd/MM/yyyy from the calendar getCalendarInstanceSPTimeZone gives, the form
     * fetchReport takes here.
     */
    private fun today() = getCalendarInstanceSPTimeZone().time.formatToPattern("dd/MM/yyyy")

    private companion object {
        // Differs from the store code of the other test classes; only the reports here depend on
        // it.
        const val STORE = "0001"
        const val CARD = "6363000000000001"
        const val PIN = "1234"
    }
}
