/*
 * Builds the SOAP request for the WebPOS balance query from a card number and a password, inside
 * the envelope from XMLRequestDefaults.
 */
package br.com.jalletra.convenio.data.source.retrofit.payload

import okhttp3.RequestBody

class SaldoRequest {

    data class Builder(
        private var cardNumber: String = "",
        private var password: String = ""
    ) : XMLRequestDefaults() {

        fun numeroCartao(cardNumber: String) = apply { this.cardNumber = cardNumber }

        fun senha(password: String) = apply { this.password = password }

        fun build(): RequestBody {
            // The element is stored in the inherited body, then header, body and footer are joined
            // into one text/xml request.
            body = "<WebPOS_ConsultarSaldo " +
                    "xmlns=\"http://tempuri.org/Algorix.Web.Cartao/wsInterfaceWebPOS\">" +
                    commomBodyInfo +
                    "<strNuCompletoCartao>$cardNumber</strNuCompletoCartao>" +
                    "<strNuSenhaCartao>$password</strNuSenhaCartao>" +
                    "</WebPOS_ConsultarSaldo>"

            return (header + body + footer).toXMLRequestBody()
        }
    }
}
