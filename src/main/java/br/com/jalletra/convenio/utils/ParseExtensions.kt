/*
 * Converts between text and values for the app: digit strings to minor-unit Longs and back to
 * comma decimals, strings to scaled BigDecimals, dates to and from patterns, and card numbers to
 * masked or truncated forms. XML API bodies go through convertXMLResponse, which calls parseXml to
 * take the first text node and passes that text to XmlToJson; both steps run on
 * Dispatchers.Default. splitMoreInfo also runs there and builds a MoreInfo from keyed segments.
 * When parsing fails, toIntMoneyFormat, parseToBigDecimal, parseToDate and parseXml return 0 or
 * null rather than throwing.
 */
package br.com.jalletra.convenio.utils

import br.com.jalletra.convenio.data.model.MoreInfo
import br.com.jalletra.convenio.data.source.retrofit.response.AutorizCompraResponse
import fr.arnaudguyon.xmltojsonlib.XmlToJson
import java.io.IOException
import java.io.InputStream
import java.math.BigDecimal
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import retrofit2.Response

const val DATE_FORMAT_DD_MM_YYYY = "dd/MM/yyyy"
const val DATE_FORMAT_DD_MM_YYYY_HH_MM = "dd/MM/yyyy HH:mm"
const val DATE_FORMAT_DD_MM_YYYY_HH_MM_SS = "dd/MM/yyyy HH:mm:ss"
const val DATE_FORMAT_YYYY_MM_DD = "yyyy-MM-dd"
const val DATE_FORMAT_YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss"
const val DATE_FORMAT_YYYY_MM_DD_T_HH_MM_SS = "yyyy-MM-dd'T'HH:mm:ss"
const val DATE_FORMAT_HH_MM = ""

/*
 * Método de formatação do valor numérico no campo
 */
fun String.toIntMoneyFormat(): Long {
    // "1.234,56" keeps only its digits, "123456", and yields 123456L; text with no digits, or
    // digits too long for a Long, yields 0L.
    val value = clearNoNumbers().toLongOrNull()

    return value ?: 0L
}

/* 
* Método de formatação de valores da API para um novo formato
*/
fun Long.toApiFormat(): String {
    // 123456 becomes 1234.56 and then "1234,56"; Double.toString drops trailing zeros, so 1250
    // gives "12,5".
    val formatNumber = this / 100.toDouble()

    return formatNumber.toString().replace(".", ",")
}

fun String.clearNoNumbers() = replace("[^0-9]".toRegex(), "").replace("".toRegex(), "")

/*
* Formatação da moeda de acordo com o idioma local
*/
fun String.parseToBigDecimal(locale: Locale = Locale("", "")): BigDecimal {
    val currency = NumberFormat.getCurrencyInstance(locale).currency
    val replaceable = String.format("", currency?.symbol)
    val cleanString = this.replace(replaceable.toRegex(), "")

    return try {
        // The input is read as minor units: "12345" becomes 12345.00, and dividing by 100 at scale
        // 2 gives 123.45, floored. Any text BigDecimal cannot parse gives 0.
        BigDecimal(cleanString).setScale(
            2, BigDecimal.ROUND_FLOOR
        ).divide(BigDecimal(100), BigDecimal.ROUND_FLOOR)
    } catch (e: Exception) {
        BigDecimal("0")
    }
}

fun BigDecimal.toCurrencyFormat(locale: Locale = Locale("", "")): String {
    return NumberFormat.getCurrencyInstance(locale).format(this)
}

fun Double.toCurrencyFormat(locale: Locale = Locale("", "")): String {
    return NumberFormat.getCurrencyInstance(locale).format(this)
}

/*
* Métodos de inversão de datas
*/
fun Long.dateFromTimestamp() = Date(this)

fun String.parseToDate(
    pattern: String = DATE_FORMAT_YYYY_MM_DD_T_HH_MM_SS,
    locale: Locale = Locale("", ""),
    isUTC: Boolean = false
): Date? {

    return try {
        val parsedDate = SimpleDateFormat(pattern, locale).parse(this)
        if (isUTC && parsedDate != null) {
            /*
            * Converte a data recebida de UTC para Time Zone do local
            */
            val calendar = getCalendarInstanceSPTimeZone()
            calendar.time = parsedDate
            // The calendar moves the parsed instant back by exactly three hours, so 15:00 becomes
            // 12:00.
            calendar.add(Calendar.HOUR_OF_DAY, -3)
            calendar.time
        } else {
            parsedDate
        }
    } catch (e: Exception) {
        // Malformed text or an invalid pattern gives null instead of an exception.
        null
    }
}

fun Date.formatToPattern(pattern: String = DATE_FORMAT_DD_MM_YYYY, locale: Locale = Locale("", "")): String {
    // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
    // threads.
    return SimpleDateFormat(pattern, locale).format(this)
}

fun String.formatCardNumber(): String {
    return when (this.length) {
        // "1234567" becomes "4567", a 16-character number becomes "****.****.****." followed by
        // its last four characters, and any other length is returned unchanged.
        7 -> {
            this.substring(3)
        }
        16 -> {
            "****.****.****.${this.substring(12)}"
        }
        else -> {
            this
        }
    }
}

fun String.extractCardNumber(): String {
    return if(this.length >= 16){
       // Input longer than 16 characters keeps only its first 16; shorter input is returned whole.
       this.substring(0,16)
    }else{
       this
    }
}

fun String.isValidPasswordLength() = this.length >= 4

/**
 * Only digits are counted, so "1234 5678 1234 5678" passes.
 */
fun String.isValidCardNumberLength() = clearNoNumbers().length == 16

suspend fun Response<ResponseBody>?.convertXMLResponse(): JSONObject? = withContext(Dispatchers.Default) {
    // A null response or null body returns null without parsing.
    val inputStream = this@convertXMLResponse?.body()?.byteStream() ?: return@withContext null
    val response = parseXml(inputStream)
    response?.let {
        // The text found by parseXml is itself parsed as XML, so the body must carry the payload
        // XML as text inside an outer element.
        XmlToJson.Builder(it).build().toJson()
    }
}

private suspend fun parseXml(inputStream: InputStream) = withContext(Dispatchers.Default) {
    try {
        val parserFactory = XmlPullParserFactory.newInstance()
        parserFactory.isNamespaceAware = true
        val parser = parserFactory.newPullParser()
        parser.setInput(inputStream, "UTF-8")
        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // The first TEXT event is returned, and this includes whitespace-only text between
            // tags.
            if (eventType == XmlPullParser.TEXT) {
                return@withContext parser.text
            }
            eventType = parser.next()
        }
    } catch (e: XmlPullParserException) {
        e.printStackTrace()
    } catch (e: IOException) {
        e.printStackTrace()
    }

    // Reached on parse or I/O errors, or when the document has no text node.
    return@withContext null
}

suspend fun String.splitMoreInfo() = withContext(Dispatchers.Default) {
    var shopName: String? = ""
    var name: String? = ""
    var balance: String? = ""

    this@splitMoreInfo.split(*charArrayOf()).forEach {
        when {
            // when takes the first branch that matches, so a segment that contains "FANTASIA"
            // always sets name, even if later keys also match.
            it.contains("FANTASIA") -> {
                name = it.getMoreInfoValues()
            }
            it.contains("") -> {
                shopName = it.getMoreInfoValues()
            }
            it.contains("SALDO") -> {
                balance = it.getMoreInfoValues()
            }
        }
    }

    // A field with no matching segment keeps its initial empty string; a segment that does match
    // but has no second part sets that field to null.
    MoreInfo(shopName, name, balance)
}

private fun String.getMoreInfoValues(): String? {
    return this.split(*charArrayOf()).getOrNull(1)
}

fun isReImp(response: AutorizCompraResponse) = response.reImp == ""

fun Long.hasIntallment() = this >= 1000
