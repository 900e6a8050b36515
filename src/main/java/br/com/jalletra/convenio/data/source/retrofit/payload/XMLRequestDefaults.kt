package br.com.jalletra.convenio.data.source.retrofit.payload

import br.com.jalletra.convenio.data.source.pref.AppPrefConstants
import br.com.jalletra.convenio.data.source.pref.AppPreferences
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Shared SOAP envelope of the WebPOS operations; each builder sets body to its operation element.
 */
open class XMLRequestDefaults : KoinComponent {

    /**
     * Lazy Koin injection: Koin must be started before commomBodyInfo is first read, not before
     * construction.
     */
    private val appPreferences: AppPreferences by inject()

    /**
     * Ends inside soap:Body; footer closes it.
     */
    val header: String = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
            "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
            "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
            "<soap:Body>"

    val footer: String = "</soap:Body></soap:Envelope>"

    /**
     * Empty until a builder's build sets it.
     */
    var body: String = ""

    /**
     * The store code from preferences, read when the body is built; every operation starts with it.
     */
    val commomBodyInfo: String
        get() = "<strCdLoja>" + appPreferences.getString(AppPrefConstants.STORE_CODE) + "</strCdLoja>"

    /**
     * utf-8 here matches the encoding declared in header.
     */
    fun String.toXMLRequestBody(): RequestBody = toRequestBody("text/xml; charset=utf-8".toMediaType())
}
