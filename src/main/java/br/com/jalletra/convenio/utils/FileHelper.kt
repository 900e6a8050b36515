/*
 * Renders purchase, cancellation, sales-report and card-balance receipts as bitmaps, and saves or
 * reloads them as JPEG files by path. Each receipt function runs on Dispatchers.Default and uses
 * its own ReceiptBuilder 380 pixels wide. The bitmap from receiptReportDefaultHeader is placed as
 * an image at the top of each one. drawReport also places a second nested bitmap, built by
 * drawTransaction. ReceiptBuilder keeps state: a text size or alignment stays in force for every
 * later addText until it is set again, so moving a setter call changes how the lines after it
 * look.
 */
package br.com.jalletra.convenio.utils

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.os.Environment

import br.com.jalletra.convenio.R
import br.com.jalletra.convenio.data.model.PaymentData
import br.com.jalletra.convenio.data.model.RefundData
import br.com.jalletra.convenio.data.source.pref.AppPrefConstants
import br.com.jalletra.convenio.data.source.pref.AppPreferences
import br.com.jalletra.convenio.data.source.retrofit.response.AutorizCompraResponse
import br.com.jalletra.convenio.data.source.retrofit.response.BalanceResponse
import br.com.jalletra.convenio.data.source.retrofit.response.Lancto
import br.com.jalletra.convenio.domain.enum_.LanctoTypeEnum
import br.com.jalletra.convenio.domain.enum_.ReceiptTypeEnum

import com.github.danielfelgar.drawreceiptlib.ReceiptBuilder

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * File names for each receipt kind, passed as name to toFile; saving the same kind again
 * overwrites the earlier file at that path.
 */
const val FILE_NAME_BALANCE_RECEIPT = "card_balance.jpg"
const val FILE_NAME_SALE_RECEIPT = "sale_receipt.jpg"
const val FILE_NAME_SALE_CANCEL_RECEIPT = "sale_cancel_receipt.jpg"

/**
 * Writes the bitmap as a JPEG at quality 100 into the app's external Downloads directory and
 * returns the absolute path, or null when an IOException is thrown.
 */
fun Bitmap.toFile(context: Context, name: String = "receipt.jpg"): String? {
    val wrapper = ContextWrapper(context.applicationContext)
    val file = File(wrapper.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name)
    return try {
        // use closes the stream also when compress or flush throws.
        FileOutputStream(file).use { fileOutputStream ->
            this.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
            fileOutputStream.flush()
        }
        // Reached only after use has closed the stream, so the file is fully written when the
        // caller reads this path.
        file.absolutePath
    } catch (e: IOException) {
        null
    }
}

/**
 * Decodes the file at this path off the main thread; the catch turns any exception from decodeFile
 * into null as well.
 */
suspend fun String.toBitmap(): Bitmap? {
    return withContext(Dispatchers.Default) {
        try {
            BitmapFactory.decodeFile(this@toBitmap)
        } catch (e: Exception) {
            null
        }
    }
}

/**
 * Same decode as toBitmap but on the caller's thread, for use outside a coroutine.
 */
fun String.toBitmapNotSuspend(): Bitmap? {
    return try {
        BitmapFactory.decodeFile(this@toBitmapNotSuspend)
    } catch (e: Exception) {
        null
    }
}

/**
 * A path with nothing at it counts as success and returns true; false only comes from a failed
 * delete.
 */
fun String.deleteFileByPath(): Boolean {
    val fileToDelete = File(this)
    if (fileToDelete.exists()) {
        return fileToDelete.delete()
    }
    return true
}

suspend fun receiptReportDefaultHeader(
    context: Context,
    appPreferences: AppPreferences
): Bitmap {
    return withContext(Dispatchers.Default) {
        // Read once, so the header shows the moment this bitmap was rendered.
        val calendar = getCalendarInstanceSPTimeZone()
        ReceiptBuilder(380).run {
            setMargin(0)
            setColor(Color.BLACK)
            setAlign(Paint.Align.CENTER)
            setDefaultTypeface()
            addImage(
                BitmapFactory.decodeResource(
                    context.resources,
                    R.mipmap.ic_logo_rv,
                )
            )

            addBlankSpace(24)
            // 24f applies to all three header lines below, since nothing changes it afterwards.
            setTextSize(20f + 4)
            addText("Cód Loja: ${appPreferences.getString(AppPrefConstants.STORE_CODE)}")
            addBlankSpace(4)
            addText(calendar.time.formatToPattern(DATE_FORMAT_DD_MM_YYYY_HH_MM_SS))
            addBlankSpace(4)
            addText("Nº série: ${getSerial()}")
            build()
        }
    }
}

/**
 * Builds one copy (receiptType) of a purchase receipt: header, optional reprint banner, copy name,
 * NSU, installments, card number, store block, amount and password notice.
 */
suspend fun saleReceipt(
    context: Context,
    appPreferences: AppPreferences,
    info: AutorizCompraResponse,
    receiptType: ReceiptTypeEnum,
    paymentData: PaymentData?
): Bitmap {
    return withContext(Dispatchers.Default) {
        ReceiptBuilder(380).run {
            setMargin(0)
            setColor(Color.BLACK)
            setAlign(Paint.Align.CENTER)
            setDefaultTypeface()

            // The header is a separate bitmap, placed as an image; it is called from inside run,
            // which is inline, so the suspend call stays within withContext.
            addImage(
                receiptReportDefaultHeader(context, appPreferences)
            )
            addBlankSpace(16)
            // The banner only appears when isReImp holds; the 16-pixel gap below is added either
            // way.
            if (isReImp(info)) {
                setTextSize(20f + 8)
                setAlign(Paint.Align.CENTER)
                addText("REIMPRESSÃO")
            }

            addBlankSpace(16)
            setTextSize(20f + 8)
            setAlign(Paint.Align.CENTER)
            addText("Via ${receiptType.description}")
            addBlankSpace(4)
            setTextSize(20f + 4)
            // Left alignment set here stays for NSU, installments, card, store block and amount,
            // until the closing notice re-centres the text.
            setAlign(Paint.Align.LEFT)
            addText("NSU: ${info.id}")
            addBlankSpace(4)
            // With paymentData null, the safe call makes the template print the text null.
            addText("Qtd Parcelas: ${paymentData?.installment}")
            addBlankSpace(4)
            addText("Nº cartão: ${paymentData?.cardNumber?.formatCardNumber()}")
            addBlankSpace(8)

            // The store block appears only when camposAdicionais is present and splitMoreInfo
            // returns a value; the balance line is added only on the customer copy.
            info.camposAdicionais?.let { camposAdicionais ->
                camposAdicionais.splitMoreInfo()?.let { moreInfo ->
                    addText("LOJA: ${moreInfo.fantasyName}")
                    addText("CNPJ: ${moreInfo.cnpj}")
                    if (receiptType == ReceiptTypeEnum.CUSTOMER) addText("SALDO: ${moreInfo.balance}")
                }
            }
            setTextSize(20f + 8)
            addBlankSpace(4)
            // The amount passes through toString and parseToBigDecimal before currency formatting;
            // a null at any step prints null.
            addText("Valor: ${paymentData?.amount?.toString()?.parseToBigDecimal()?.toCurrencyFormat()}")
            addBlankSpace(8)
            setAlign(Paint.Align.CENTER)
            setTextSize(10f + 8)
            addText("Pagamento realizado mediante uso de senha!")
            addBlankSpace(4)
            build()
        }
    }
}

/**
 * Same layout as saleReceipt, with the ESTORNO label under the copy name, no installment line and
 * no password notice; card and amount come from refundData.
 */
suspend fun saleCancelReceipt(
    context: Context,
    appPreferences: AppPreferences,
    info: AutorizCompraResponse,
    receiptType: ReceiptTypeEnum,
    refundData: RefundData?
): Bitmap {
    return withContext(Dispatchers.Default) {
        ReceiptBuilder(380).run {
            setMargin(0)
            setColor(Color.BLACK)
            setAlign(Paint.Align.CENTER)
            setDefaultTypeface()

            addImage(
                receiptReportDefaultHeader(context, appPreferences)
            )
            addBlankSpace(16)
            if (isReImp(info)) {
                setTextSize(20f + 8)
                setAlign(Paint.Align.CENTER)
                addText("REIMPRESSÃO")
            }

            addBlankSpace(16)
            setTextSize(20f + 8)
            setAlign(Paint.Align.CENTER)
            addText("Via ${receiptType.description}")
            addBlankSpace(4)
            // Still centred at 28f, from the setters just above.
            addText(LanctoTypeEnum.ESTORNO.description)
            addBlankSpace(4)
            setTextSize(20f + 4)
            setAlign(Paint.Align.LEFT)
            addText("NSU: ${info.id}")
            addBlankSpace(4)
            addText("Nº cartão: ${refundData?.cardNumber?.formatCardNumber()}")
            addBlankSpace(8)

            info.camposAdicionais?.let { camposAdicionais ->
                camposAdicionais.splitMoreInfo()?.let { moreInfo ->
                    addText("LOJA: ${moreInfo.fantasyName}")
                    addText("CNPJ: ${moreInfo.cnpj}")
                    if (receiptType == ReceiptTypeEnum.CUSTOMER) addText("SALDO: ${moreInfo.balance}")
                }
            }
            setTextSize(20f + 8)
            addBlankSpace(4)
            addText("Valor: ${refundData?.amount?.toString()?.parseToBigDecimal()?.toCurrencyFormat()}")
            addBlankSpace(8)
            // Nothing is added after these setters, so they do not change the output.
            setAlign(Paint.Align.CENTER)
            setTextSize(10f + 8)
            build()
        }
    }
}

/**
 * Stacks the header, a title, the date string exactly as passed in, and the transaction list
 * rendered as one image.
 */
suspend fun drawReport(
    context: Context,
    appPreferences: AppPreferences,
    info: List<Lancto>,
    date: String
): Bitmap {
    return withContext(Dispatchers.Default) {
        ReceiptBuilder(380).run {
            setMargin(0)
            setColor(Color.BLACK)
            setAlign(Paint.Align.CENTER)
            setDefaultTypeface()
            addImage(
                receiptReportDefaultHeader(context, appPreferences)
            )

            addBlankSpace(16)
            setTextSize(28f)
            addText("------ Relatório de vendas ------")
            setTextSize(24f)
            addText(date)
            addBlankSpace(16)
            addImage(
                drawTransaction(
                    info
                )
            )
            addBlankSpace(16)
            setTextSize(20f)
            build()
        }
    }
}

/**
 * Draws one row for each non-null entry and skips null entries; an empty list gives a bitmap with
 * no rows.
 */
private suspend fun drawTransaction(
    transactions: List<Lancto?>
): Bitmap {
    return withContext(Dispatchers.Default) {
        val builder = ReceiptBuilder(380).run {
            setMargin(0)
            setColor(Color.BLACK)
            setAlign(Paint.Align.CENTER)
            setDefaultTypeface()
            for (info in transactions) {
                info?.let {
                    addBlankSpace(6)
                    setTextSize(24f)
                    setAlign(Paint.Align.LEFT)
                    // The left part is added with false, and the amount is added right-aligned
                    // after it, so label and value form one row.
                    addText(
                        "${
                            LanctoTypeEnum.fromTag(info.tpLancto)?.description
                        } - ${info.nuCartao.formatCardNumber()}",
                        false
                    )
                    setAlign(Paint.Align.RIGHT)
                    addText(info.vlLancto.parseToBigDecimal().toCurrencyFormat())
                }
            }
            // run returns the builder itself, so build is called on it outside the block.
            this
        }
        builder.build()
    }
}

/**
 * Stacks the header, a title and the card number, then label/value rows for the due date, points
 * and available balance.
 */
suspend fun drawCardBalance(
    context: Context,
    appPreferences: AppPreferences,
    info: BalanceResponse,
    paymentData: PaymentData
): Bitmap {
    return withContext(Dispatchers.Default) {
        val builder = ReceiptBuilder(380).run {
            setMargin(0)
            setColor(Color.BLACK)
            setAlign(Paint.Align.CENTER)
            setDefaultTypeface()
            addImage(
                receiptReportDefaultHeader(context, appPreferences)
            )
            addBlankSpace(16)
            setTextSize(28f)
            addText("------ Consulta de Saldo ------")
            setTextSize(24f)
            addBlankSpace(16)
            addText(paymentData.cardNumber.formatCardNumber())
            // Two 6-pixel gaps, 12 pixels in all, before the rows.
            addBlankSpace(6)
            addBlankSpace(6)
            setTextSize(24f)
            setAlign(Paint.Align.LEFT)
            addText("Venc. fatura:", false)
            setAlign(Paint.Align.RIGHT)
            addText(info.dueDate)
            setTextSize(24f)
            setAlign(Paint.Align.LEFT)
            addText("Pontos:", false)
            setAlign(Paint.Align.RIGHT)
            addText(info.points)
            addBlankSpace(16)
            setTextSize(24f)
            setAlign(Paint.Align.LEFT)
            addText("Saldo:", false)
            // Only the balance value is drawn larger, at 30f; its label stays at 24f.
            setTextSize(30f)
            setAlign(Paint.Align.RIGHT)
            addText(info.availableAmount)
            setTextSize(20f)
            addBlankSpace(16)
            setAlign(Paint.Align.CENTER)
            this
        }
        builder.build()
    }
}
