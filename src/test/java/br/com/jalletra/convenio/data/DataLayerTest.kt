/*
 * Exercises the data layer against the app's own components. Each test takes its repository or DAO
 * from the Koin GlobalContext, which is set up under HostRule. The installment test traces amounts
 * through calculateInstallments. The SOAP test builds reply envelopes whose escaped inner XML
 * convertXMLResponse must turn into JSON. The error test drives RequestManager.requestFromApi with
 * failed Retrofit responses. The database tests write a version-1 file by hand or insert rows,
 * then read them back through TransactionsDAO.
 */
package br.com.jalletra.convenio.data

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.jalletra.convenio.data.repo.TransactionRepository
import br.com.jalletra.convenio.data.source.retrofit.RequestManager
import br.com.jalletra.convenio.data.source.retrofit.exceptions.MyNetworkException
import br.com.jalletra.convenio.data.source.retrofit.exceptions.NotFoundException
import br.com.jalletra.convenio.data.source.retrofit.exceptions.ServerErrorException
import br.com.jalletra.convenio.data.source.retrofit.exceptions.UnauthorizedException
import br.com.jalletra.convenio.data.source.room.Database
import br.com.jalletra.convenio.data.source.room.dao.TransactionsDAO
import br.com.jalletra.convenio.data.source.room.entity.TransactionEntity
import br.com.jalletra.convenio.host.HostRule
import br.com.jalletra.convenio.utils.convertXMLResponse
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import retrofit2.Response

/**
 * The data layer's rules through the app's own code (repositories and the Room
 * database taken from Koin as the app does).
 */
@RunWith(AndroidJUnit4::class)
class DataLayerTest {

    @get:Rule
    val host = HostRule()

    @Test
    fun installmentsStartAtTenReaisGoUpTo24AndNoneIsUnderFiveReais() = runBlocking {
        val repository = GlobalContext.get().get<TransactionRepository>()

        // An amount below 1000 gives only the full amount. From 1000 up, entry i is the amount
        // divided by i, truncated, so 1499 gives 1499 and 749.
        assertEquals(listOf("999"), repository.calculateInstallments(999).toList())
        assertEquals(listOf("1000", "500"), repository.calculateInstallments(1000).toList())
        assertEquals(listOf("1499", "749"), repository.calculateInstallments(1499).toList())
        // 100000 / 24 is 4166, still above 500, so here the cap of 24 entries ends the list and
        // not the five-reais floor.
        val many = repository.calculateInstallments(100000)
        assertEquals(24, many.size)
        assertEquals("4166", many.last())
        assertTrue(many.all { it.toLong() >= 500 })
    }

    @Test
    fun soapReplyWithOneLanctoGivesAnObjectAndWithSeveralAList() = runBlocking {
        // With a single Lancto the converted JSON holds an object under "Lancto"; with several it
        // holds an array in document order.
        val one = soapReply(lancto("V", "1000")).convertXMLResponse()!!
        val entry = one.getJSONObject("Lanctos").getJSONObject("Lancto")
        assertEquals("V", entry.getString("TpLancto"))
        assertEquals("1000", entry.getString("VlLancto"))

        val several = soapReply(lancto("V", "1000") + lancto("CV", "1000") + lancto("V", "250"))
            .convertXMLResponse()!!
        val list = several.getJSONObject("Lanctos").getJSONArray("Lancto")
        assertEquals(3, list.length())
        assertEquals("CV", list.getJSONObject(1).getString("TpLancto"))
        assertEquals("250", list.getJSONObject(2).getString("VlLancto"))
    }

    @Test
    fun requestFromApiTurnsHttpErrorsIntoTheirExceptions() {
        val unauthorized = failureOf(401, "{\"message\":\"Token inválido\"}")
        // For 401, 404 and 5xx the message is fixed by the status and ignores the body's
        // "message". Other codes, such as 422, take the body's "message".
        assertEquals(UnauthorizedException::class.java, unauthorized.javaClass)
        assertEquals("Não Autorizado", unauthorized.message)

        val notFound = failureOf(404, "{}")
        assertEquals(NotFoundException::class.java, notFound.javaClass)
        assertEquals("Não encontrado", notFound.message)

        val serverError = failureOf(503, "{\"message\":\"down\"}")
        assertEquals(ServerErrorException::class.java, serverError.javaClass)
        assertEquals("503 - Erro no servidor", serverError.message)

        val other = failureOf(422, "{\"message\":\"Placa inválida\"}")
        assertEquals(MyNetworkException::class.java, other.javaClass)
        assertEquals("Placa inválida", other.message)

        // An empty or non-JSON error body still gives the status's exception.
        assertEquals(UnauthorizedException::class.java, failureOf(401, "").javaClass)
        assertEquals(ServerErrorException::class.java, failureOf(502, "<html>Bad Gateway</html>").javaClass)
    }

    @Test
    fun databaseOfVersion1IsMigratedAndKeepsItsRow() {
        val file = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getDatabasePath(Database.NAME).apply { parentFile?.mkdirs() }
        // The table is made in its version-1 layout, without the later columns, and user_version
        // is set to 1. Room then has to run its migration when it opens the file. use closes the
        // handle before the DAO is fetched.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE `transactions` (`id` TEXT NOT NULL, `amount` INTEGER NOT NULL, " +
                        "`kms` INTEGER NOT NULL, `litros` INTEGER NOT NULL, `card_number` TEXT NOT NULL, " +
                        "`matricula` TEXT NOT NULL, `type_fuel` TEXT NOT NULL, PRIMARY KEY(`id`))"
            )
            db.execSQL(
                "INSERT INTO `transactions` VALUES (?, ?, ?, ?, ?, ?, ?)",
                arrayOf<Any>("42", 1500L, 12000L, 30L, "6363000000000001", "5030", "Gasolina")
            )
            db.version = 1
        }

        val rows = GlobalContext.get().get<TransactionsDAO>().getAll()

        assertEquals(1, rows.size)
        with(rows[0]) {
            assertEquals("42", id)
            assertEquals(1500L, amount)
            assertEquals(12000L, kms)
            assertEquals("6363000000000001", cardNumber)
            assertEquals("Gasolina", typeFuel)
            // Columns added by the migration come back null for a row written before it.
            assertNull(createdAt)
            assertNull(uuid)
        }
    }

    @Test
    fun lastTransactionIsTheNewestOneAndNoneOnAnEmptyTable() {
        val dao = GlobalContext.get().get<TransactionsDAO>()
        // getLast on an empty table gives null rather than throwing.
        assertNull(dao.getLast())

        dao.insert(TransactionEntity("1", 1500L, 12000L, 30L, "6363000000000001", "5030", "Gasolina", 1_000L))
        dao.insert(TransactionEntity("2", 900L, 12100L, 20L, "6363000000000001", "5030", "Gasolina", 2_000L))

        // Row "2" is inserted second and has the larger last constructor argument, 2000 against
        // 1000.
        assertEquals("2", dao.getLast()?.id)
    }

    private fun lancto(type: String, value: String) =
        "<Lancto><TpLancto>$type</TpLancto><VlLancto>$value</VlLancto><NuCartao>6363000000000001</NuCartao></Lancto>"

    /** A reply as the service sends it: the result element's text is the escaped inner XML. */
    private fun soapReply(lanctos: String): Response<okhttp3.ResponseBody> {
        // The service puts the inner XML as escaped text in the result element, so only < and >
        // are escaped here, as in the real reply.
        val inner = "<Lanctos>$lanctos</Lanctos>".replace("<", "&lt;").replace(">", "&gt;")
        val envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" +
                "<WebPOS_ListarLanctosLojaResponse xmlns=\"http://tempuri.org/Algorix.Web.Cartao/wsInterfaceWebPOS\">" +
                "<WebPOS_ListarLanctosLojaResult>$inner</WebPOS_ListarLanctosLojaResult>" +
                "</WebPOS_ListarLanctosLojaResponse></soap:Body></soap:Envelope>"
        return Response.success(envelope.toResponseBody("text/xml; charset=utf-8".toMediaType()))
    }

    private fun failureOf(code: Int, body: String): Exception = try {
        runBlocking {
            RequestManager.requestFromApi {
                Response.error<Any>(code, body.toResponseBody("application/json".toMediaType()))
            }
        }
        // AssertionError is an Error, not an Exception, so the catch below does not take it. A
        // call that returns normally therefore fails the test instead of being returned as the
        // failure.
        throw AssertionError("HTTP $code gave no failure")
    } catch (e: Exception) {
        e
    }
}
