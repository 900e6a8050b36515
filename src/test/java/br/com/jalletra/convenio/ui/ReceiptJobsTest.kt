/*
 * Runs each receipt job of the home menu through MainActivity with a TerminalUser, checking the
 * receipt file, the preferences kept for reprint and what reaches the device printer. Sales go
 * through sell, which ends on the voucher screen and returns the path given in its "voucher"
 * argument; backHome closes that screen and starts the MainActivity intent the app fires, so a
 * second job can start on the same test. Tiles are picked by position, with 0 for the sale as
 * sell's own comment says. Preferences are looked up in Koin on each use, since HostRule stops
 * Koin after every test. The last tests check the rules of the card number and value screens.
 */
package br.com.jalletra.convenio.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.jalletra.convenio.R
import br.com.jalletra.convenio.data.model.PaymentData
import br.com.jalletra.convenio.data.model.RefundData
import br.com.jalletra.convenio.data.repo.PrinterRepository
import br.com.jalletra.convenio.data.repo.TransactionRepository
import br.com.jalletra.convenio.data.source.pref.AppPreferences
import br.com.jalletra.convenio.data.source.retrofit.response.AutorizCompraResponse
import br.com.jalletra.convenio.host.HostRule
import br.com.jalletra.convenio.ui.commom.MainActivity
import br.com.jalletra.convenio.ui.transaction.TransactionErrorActivity
import br.com.jalletra.convenio.utils.FILE_NAME_SALE_CANCEL_RECEIPT
import br.com.jalletra.convenio.utils.FILE_NAME_SALE_RECEIPT
import br.com.jalletra.convenio.utils.parseToBigDecimal
import br.com.jalletra.convenio.utils.toCurrencyFormat
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.alnolix.lar.apos.DeviceHelper
import com.usdk.apiservice.USDKDeviceService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.DateFormat
import java.util.Calendar
import java.util.TimeZone

/**
 * Each receipt job from its home tile to its result, through the real App and MainActivity
 * against the SOAP replacement; then the rules of the card and value screens.
 */
@RunWith(AndroidJUnit4::class)
class ReceiptJobsTest {

    @get:Rule
    val host = HostRule()

    /**
     * Helpers below act on the activity and navigation this object holds.
     */
    private val user = TerminalUser()
    /**
     * Looked up on each use, since HostRule stops Koin after every test.
     */
    private val prefs get() = GlobalContext.get().get<AppPreferences>()

    @Test
    fun saleWithInstallmentsShowsTheCustomerReceipt() {
        user.startWithStoreCode(STORE)
        // Two installments pick row index 1 of the installment list.
        val receipt = sell("2500", installments = 2)

        assertTrue(receipt.endsWith(FILE_NAME_SALE_RECEIPT) && File(receipt).length() > 0)
        assertNotNull(user.screen(R.id.voucherCustomerFragment).findViewById<ImageView>(R.id.img_voucher)!!.drawable)
        assertEquals("A", lastSale().status)
        // Kept for the reprint with the card masked as printed and without the password.
        assertEquals(PaymentData(MASKED_CARD, 2500, "", installment = 2),
            Gson().fromJson(prefs.getString("last_payment_data"), PaymentData::class.java))
    }

    @Test
    fun voidByTheSalesNsuShowsTheCancelReceipt() {
        user.startWithStoreCode(STORE)
        // A sale first, whose NSU the void then names.
        sell("900")
        val nsu = lastSale().id
        backHome()

        // The tile after the sale starts the void.
        user.tapTile(1)
        user.typeCard(CARD)
        val nsuScreen = user.screen(R.id.nav_refund)
        user.type(nsuScreen, R.id.editTextRefund, nsu)
        user.click(nsuScreen, R.id.btn_next_step)
        val value = user.screen(R.id.refundValueFragment)
        user.type(value, R.id.editTextNumber, "900")
        user.click(value, R.id.btn_next_step)

        val receipt = voucher()
        assertTrue(receipt.endsWith(FILE_NAME_SALE_CANCEL_RECEIPT) && File(receipt).length() > 0)
        assertTrue(prefs.getBoolean("last_transaction_is_cancel", false))
        // The refund is kept with the card masked, like the sale for reprint.
        assertEquals(RefundData(nsu, MASKED_CARD, 900), Gson().fromJson(prefs.getString("last_refund_data"), RefundData::class.java))
    }

    @Test
    fun reprintShowsTheLastReceiptOrSaysThereIsNone() {
        user.startWithStoreCode(STORE)
        // With no sale yet the reprint tile only shows the message and stays on the home screen.
        user.tapTile(2)
        user.waitFor("the message") { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Nenhum comprovante encontrado" } }
        assertEquals(R.id.nav_home, user.nav.currentDestination?.id)

        val sale = sell("900")
        // The file is deleted, so the reprint must write it again at the same path.
        File(sale).delete()
        backHome()
        user.tapTile(2)

        assertEquals(sale, voucher())
        assertTrue(File(sale).length() > 0)
    }

    @Test
    fun balanceSendsItsReceiptToThePrinterAndAWrongPinOpensTheErrorScreen() {
        val printer = USDKDeviceService.devices().printer
        // The device service is shared by every test in the JVM, so only files printed after this
        // count are new.
        val printed = printer.files().size
        user.startWithStoreCode(STORE)
        user.tapTile(3)
        user.typeCard(CARD)
        val pin = user.screen(R.id.transactionPasswordFragment)
        assertEquals(user.activity.getString(R.string.check_balance), pin.findViewById<Button>(R.id.btn_do_transaction)!!.text)
        user.type(pin, R.id.pin_field, PIN)

        // drop skips older files, and singleOrNull waits until exactly one new file has been
        // printed.
        val receipt = user.waitFor("the balance receipt printed") { printer.files().drop(printed).singleOrNull() }
        assertTrue(receipt.length() > 0)
        // After printing, the app starts MainActivity again and finishes the current one.
        val home = user.waitFor("back to Home") { shadowOf(user.activity).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, home.component?.className)
        assertTrue(user.activity.isFinishing)
        user.start(home)

        user.tapTile(3)
        user.typeCard(CARD)
        // "4321" is not CARD's PIN.
        user.type(user.screen(R.id.transactionPasswordFragment), R.id.pin_field, "4321")
        val error = user.waitFor("the error screen") { shadowOf(user.activity).nextStartedActivity }
        assertEquals(TransactionErrorActivity::class.java.name, error.component?.className)
        // The error activity is built from the intent the app sent, to read the text it shows.
        val screen = Robolectric.buildActivity(TransactionErrorActivity::class.java, error).setup().get()
        assertEquals("Senha inválida", screen.findViewById<TextView>(R.id.txt_error)!!.text.toString())
        // The refused balance printed nothing more than the earlier receipt.
        assertEquals(printed + 1, printer.files().size)
    }

    @Test
    fun reportOfADayWithASaleAndAVoidShowsItsImage() {
        val zone = TimeZone.getDefault()
        // The terminal's clock, like the issuer's, is on Brazilian time.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"))
        // The default zone is put back in finally so later tests run on their own zone.
        try {
            user.startWithStoreCode(STORE)
            runBlocking {
                val transactions = GlobalContext.get().get<TransactionRepository>()
                // The sale and its void are made through the repository, without the UI, to fill
                // today's report.
                val nsu = transactions.doTransaction(PaymentData(CARD, 900, PIN)).first!!.id
                assertEquals("A", transactions.doRefund(RefundData(nsu, CARD, 900)).first!!.status)
            }

            user.tapTile(4)
            val picker = user.waitFor("the date picker") {
                // Null until the picker fragment exists and has shown its dialog.
                user.activity.supportFragmentManager.fragments.filterIsInstance<MaterialDatePicker<*>>().singleOrNull()?.dialog
            }
            // Today typed in the picker's text mode, in the date format it reads.
            user.click(picker.window!!.decorView, com.google.android.material.R.id.mtrl_picker_header_toggle)
            // Waits for the text field the toggle brings up.
            val field = user.waitFor("the date field") {
                picker.findViewById<TextInputLayout>(com.google.android.material.R.id.mtrl_picker_text_input_date)?.editText
            }
            field.setText(today())
            user.click(picker.window!!.decorView, com.google.android.material.R.id.confirm_button)

            val report = voucher()
            assertTrue(File(report).length() > 0)
            assertNotNull(user.screen(R.id.voucherCustomerFragment).findViewById<ImageView>(R.id.img_voucher)!!.drawable)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun shareSendsTheReceiptImageThroughTheChooser() {
        user.startWithStoreCode(STORE)
        sell("900")
        // Host part: the terminal's media store, which keeps the image the app inserts.
        val image = ByteArrayOutputStream()
        // The first item the media store inserts gets this URI; bytes the app writes to it land in
        // image.
        val inserted = Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1")
        shadowOf(user.activity.contentResolver).registerOutputStream(inserted, image)
        user.click(user.screen(R.id.voucherCustomerFragment), R.id.img_share)

        // The share click starts a chooser that wraps the send intent.
        val chooser = shadowOf(user.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/jpeg", send.type)
        assertEquals(inserted, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        // The app wrote the receipt image to the registered stream.
        assertTrue(image.size() > 0)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun shareWithTheReceiptImageGoneOpensNoChooser() {
        user.startWithStoreCode(STORE)
        // With the receipt file gone, the share click starts no activity.
        File(sell("900")).delete()
        user.click(user.screen(R.id.voucherCustomerFragment), R.id.img_share)

        assertNull(shadowOf(user.activity).nextStartedActivity)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun printerGetsAWideReceiptScaledToItsWidth() {
        val printer = USDKDeviceService.devices().printer
        // Waits until DeviceHelper can give a printer, i.e. the device service has been bound.
        user.waitFor("the device service") { runCatching { DeviceHelper.me().getPrinter() }.getOrNull() }
        val before = printer.files().size
        // A 500 by 1000 image, wider than the printer.
        val image = File.createTempFile("receipt", ".png").apply {
            outputStream().use { Bitmap.createBitmap(500, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        runBlocking { GlobalContext.get().get<PrinterRepository>().printFromFile(this, image.path) }

        val printed = printer.files().drop(before).map { BitmapFactory.decodeFile(it.path).let { slice -> slice.width to slice.height } }
        // One printed file, scaled to width 380 with the ratio kept: 1000 × 380 / 500 = 760.
        assertEquals(listOf(380 to 760), printed)
    }

    @Test
    fun cardNumberShorterThan16DigitsKeepsNextDisabled() {
        user.startWithStoreCode(STORE)
        user.tapTile(0)
        user.click(user.screen(R.id.swipeCardFragment), R.id.btn_input_card_number)
        val screen = user.screen(R.id.inputCardNumberFragment)
        val next = screen.findViewById<View>(R.id.btn_next_step)!!

        // Sixteen digits enable Next; dropping the last one disables it again.
        user.type(screen, R.id.edt_input_card_number, CARD)
        user.waitFor("16 digits accepted") { next.takeIf { it.isEnabled } }
        user.type(screen, R.id.edt_input_card_number, CARD.dropLast(1))
        user.waitFor("15 digits refused") { next.takeUnless { it.isEnabled } }
        // The field groups the fifteen digits in blocks of four.
        assertEquals("6363 0000 0000 000", screen.findViewById<EditText>(R.id.edt_input_card_number)!!.text.toString())
    }

    @Test
    fun valueScreenRefusesZeroAndOffersInstallmentsFromTenReais() {
        user.startWithStoreCode(STORE)
        user.tapTile(0)
        user.typeCard(CARD)
        val value = user.screen(R.id.transactionValueFragment)
        // Next with no value shows the invalid value message and stays on the screen.
        user.click(value, R.id.btn_next_step)
        assertEquals(user.activity.getString(R.string.error_invalid_value_info), ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.transactionValueFragment, user.nav.currentDestination?.id)

        // "999" goes straight to the PIN screen, with no installment screen; back returns to the
        // value.
        user.type(value, R.id.editTextNumber, "999")
        user.click(value, R.id.btn_next_step)
        user.screen(R.id.transactionPasswordFragment)
        user.activity.onBackPressedDispatcher.onBackPressed()

        val again = user.screen(R.id.transactionValueFragment)
        // "1000" opens the installment list: 1x the whole value and 2x half of it, "500" each.
        user.type(again, R.id.editTextNumber, "1000")
        user.click(again, R.id.btn_next_step)
        val list = user.screen(R.id.installmentFragment).findViewById<RecyclerView>(R.id.rv_menu)!!
        user.waitFor("the installments") { list.adapter?.itemCount?.takeIf { it > 0 } }
        // Each row is read once its view holder has been laid out.
        val rows = (0 until list.adapter!!.itemCount).map {
            user.waitFor("row $it") { list.findViewHolderForAdapterPosition(it) }
                .itemView.findViewById<TextView>(R.id.txt_installment)!!.text.toString()
        }
        assertEquals(listOf("1x ${"1000".parseToBigDecimal().toCurrencyFormat()}", "2x ${"500".parseToBigDecimal().toCurrencyFormat()}"), rows)
    }

    /** Home tile "Venda", typed card, value, the installment row if offered, PIN: the receipt's path. */
    private fun sell(amount: String, installments: Int? = null): String {
        user.tapTile(0)
        user.typeCard(CARD)
        val value = user.screen(R.id.transactionValueFragment)
        user.type(value, R.id.editTextNumber, amount)
        user.click(value, R.id.btn_next_step)
        // Rows are indexed from 0, so the installment count less one.
        installments?.let { user.tapRow(user.screen(R.id.installmentFragment), it - 1, R.id.cv_installment) }
        user.type(user.screen(R.id.transactionPasswordFragment), R.id.pin_field, PIN)
        return voucher()
    }

    private fun voucher(): String {
        user.screen(R.id.voucherCustomerFragment)
        // The voucher screen's argument is the receipt file path.
        return user.argument("voucher")!!
    }

    /** Closes the voucher screen; the app starts MainActivity again on its home screen. */
    private fun backHome() {
        user.click(user.screen(R.id.voucherCustomerFragment), R.id.img_close_success)
        val intent = shadowOf(user.activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        user.start(intent)
    }

    /**
     * The stored last sale is the authorization response as JSON.
     */
    private fun lastSale() = Gson().fromJson(prefs.getString("last_sale"), AutorizCompraResponse::class.java)

    private fun today(): String {
        // Year, month and day of the default zone are copied into a cleared UTC calendar, midnight
        // UTC of that day, and formatted in UTC, so the zone cannot shift the date; the locale's
        // SHORT format is the one the picker's text field reads.
        val now = Calendar.getInstance()
        val day = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))
        }
        return DateFormat.getDateInstance(DateFormat.SHORT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(day.time)
    }

    private companion object {
        const val STORE = "1234"
        const val CARD = "6363000000000001"
        /**
         * CARD as the app keeps it: only the last four digits.
         */
        const val MASKED_CARD = "****.****.****.0001"
        const val PIN = "1234"
    }
}
