/*
 * Turns authorization and balance responses into receipt image files. Each public method fixes a
 * receipt type, customer or merchant, and passes it to drawSale or drawSaleCancel. Those pick the
 * file name and hand a drawing lambda to writeReceipt, the one place where drawing and file
 * writing happen. drawLastSale feeds the same path from JSON stored in AppPreferences instead of a
 * live response. The file name depends only on the kind of receipt, so the customer and merchant
 * copies of a sale share FILE_NAME_SALE_RECEIPT.
 */
package br.com.jalletra.convenio.data.repo

import android.content.Context
import android.graphics.Bitmap
import br.com.jalletra.convenio.data.model.PaymentData
import br.com.jalletra.convenio.data.model.RefundData
import br.com.jalletra.convenio.data.source.pref.AppPrefConstants
import br.com.jalletra.convenio.data.source.pref.AppPreferences
import br.com.jalletra.convenio.data.source.retrofit.response.AutorizCompraResponse
import br.com.jalletra.convenio.data.source.retrofit.response.BalanceResponse
import br.com.jalletra.convenio.domain.enum_.ReceiptTypeEnum
import br.com.jalletra.convenio.utils.FILE_NAME_BALANCE_RECEIPT
import br.com.jalletra.convenio.utils.FILE_NAME_SALE_CANCEL_RECEIPT
import br.com.jalletra.convenio.utils.FILE_NAME_SALE_RECEIPT
import br.com.jalletra.convenio.utils.drawCardBalance
import br.com.jalletra.convenio.utils.saleCancelReceipt
import br.com.jalletra.convenio.utils.saleReceipt
import br.com.jalletra.convenio.utils.toFile
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Draws the receipts and writes each one as a JPEG; every call returns the file's absolute path,
 * or null when drawing or writing fails.
 */
class ReceiptRepository(private val context: Context, private val appPreferences: AppPreferences) {

    /**
     * A null paymentData is passed unchanged to saleReceipt, which takes a nullable value.
     */
    suspend fun drawSaleCustomerReceipt(response: AutorizCompraResponse, paymentData: PaymentData?): String? =
        drawSale(response, ReceiptTypeEnum.CUSTOMER, paymentData)

    /**
     * Differs from the customer copy only in the receipt type given to saleReceipt.
     */
    suspend fun drawSaleMerchantReceipt(response: AutorizCompraResponse, paymentData: PaymentData?): String? =
        drawSale(response, ReceiptTypeEnum.MERCHANT, paymentData)

    suspend fun drawSaleCancelCustomerReceipt(response: AutorizCompraResponse, refundData: RefundData?): String? =
        drawSaleCancel(response, ReceiptTypeEnum.CUSTOMER, refundData)

    suspend fun drawSaleCancelMerchantReceipt(response: AutorizCompraResponse, refundData: RefundData?): String? =
        drawSaleCancel(response, ReceiptTypeEnum.MERCHANT, refundData)

    /**
     * Unlike the sale receipts, payment data is required here and no customer or merchant type is
     * chosen.
     */
    suspend fun drawCardBalanceReceipt(balance: BalanceResponse, paymentData: PaymentData): String? =
        writeReceipt(FILE_NAME_BALANCE_RECEIPT) { drawCardBalance(context, appPreferences, balance, paymentData) }

    suspend fun drawLastSaleCustomerReceipt(): String? = drawLastSale(ReceiptTypeEnum.CUSTOMER)

    suspend fun drawLastSaleMerchantReceipt(): String? = drawLastSale(ReceiptTypeEnum.MERCHANT)

    private suspend fun drawSale(response: AutorizCompraResponse, receiptType: ReceiptTypeEnum, paymentData: PaymentData?) =
        writeReceipt(FILE_NAME_SALE_RECEIPT) { saleReceipt(context, appPreferences, response, receiptType, paymentData) }

    private suspend fun drawSaleCancel(response: AutorizCompraResponse, receiptType: ReceiptTypeEnum, refundData: RefundData?) =
        writeReceipt(FILE_NAME_SALE_CANCEL_RECEIPT) { saleCancelReceipt(context, appPreferences, response, receiptType, refundData) }

    /**
     * Rebuilds the last authorized sale or cancellation from the preferences TransactionRepository
     * writes; null when no authorized response is stored.
     */
    private suspend fun drawLastSale(receiptType: ReceiptTypeEnum): String? {
        val gson = Gson()
        // Gson yields null for a null or empty string, so the elvis ends the call with null before
        // the cancel flag is read.
        val response = gson.fromJson(appPreferences.getString(AppPrefConstants.LAST_SALE), AutorizCompraResponse::class.java)
            ?: return null
        // An unset flag counts as false, so the stored response is redrawn as a sale receipt.
        return if (appPreferences.getBoolean(AppPrefConstants.LAST_TRANSACTION_IS_CANCEL, false)) {
            // The stored refund data may parse to null, which drawSaleCancel accepts.
            drawSaleCancel(response, receiptType, gson.fromJson(appPreferences.getString(AppPrefConstants.LAST_REFUND_DATA), RefundData::class.java))
        } else {
            drawSale(response, receiptType, gson.fromJson(appPreferences.getString(AppPrefConstants.LAST_PAYMENT_DATA), PaymentData::class.java))
        }
    }

    /**
     * The suspending draw lambda and toFile both run inside withContext(Dispatchers.IO), off the
     * caller's thread.
     */
    private suspend fun writeReceipt(name: String, draw: suspend () -> Bitmap): String? = withContext(Dispatchers.IO) {
        try {
            draw().toFile(context, name)
        } catch (e: Exception) {
            // Any exception from drawing or writing becomes null, so callers get no cause, only a
            // missing path.
            null
        }
    }
}
