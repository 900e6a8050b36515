/*
 * Builds the XML body for listing entries on one date; the date string is placed unchanged inside
 * strDtLancto.
 */
package br.com.jalletra.convenio.data.source.retrofit.payload

import okhttp3.RequestBody

class ReportRequest {

    data class Builder(
        private var reportDate: String = ""
    ) : XMLRequestDefaults() {

        fun dateReport(reportDate: String) = apply {
            this.reportDate = reportDate
        }

        /**
         * If no date was set, the strDtLancto element is sent empty.
         */
        fun build(): RequestBody {
            body = "<WebPOS_ListarLanctosLoja xmlns=\"http://tempuri.org/Algorix.Web.Cartao/wsInterfaceWebPOS\">" +
                    commomBodyInfo +
                    "<strDtLancto>" + reportDate + "</strDtLancto>" +
                    "</WebPOS_ListarLanctosLoja>"

            return (header + body + footer).toXMLRequestBody()
        }
    }
}
