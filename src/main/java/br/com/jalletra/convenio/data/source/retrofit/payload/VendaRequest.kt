/*
 * Builds the SOAP request for the WebPOS purchase authorization; when not set, installments is 1
 * and amount is 0.
 */
package br.com.jalletra.convenio.data.source.retrofit.payload

import okhttp3.RequestBody

class VendaRequest {

    data class Builder(
        private var cardNumber: String = "",
        private var password: String = "",
        private var installments: Int = 1,
        private var amount: Long = 0
    ) : XMLRequestDefaults() {

        fun numeroCartao(cardNumber: String) = apply { this.cardNumber = cardNumber }

        fun senha(password: String) = apply { this.password = password }

        fun parcelas(installments: Int) = apply { this.installments = installments }

        fun valor(amount: Long) = apply { this.amount = amount }

        fun build(): RequestBody {
            // Values are written as plain text. For example, parcelas(3).valor(1050) gives
            // <strQtParcelas>3</strQtParcelas> and <strVlCompra>1050</strVlCompra>.
            // strNmPortadorCartao and strDDouMMouAANasc are always sent as empty elements.
            body = "<WebPOS_AutorizarCompra " +
                    "xmlns=\"http://tempuri.org/Algorix.Web.Cartao/wsInterfaceWebPOS\">" +
                    commomBodyInfo +
                    "<strNuCompletoCartao>$cardNumber</strNuCompletoCartao>" +
                    "<strNmPortadorCartao/>" +
                    "<strQtParcelas>$installments</strQtParcelas>" +
                    "<strVlCompra>$amount</strVlCompra>" +
                    "<strNuSenhaCartao>$password</strNuSenhaCartao>" +
                    "<strDDouMMouAANasc/>" +
                    "</WebPOS_AutorizarCompra>"

            // Each build overwrites the inherited body, so after its setters change, the builder
            // can build again.
            return (header + body + footer).toXMLRequestBody()
        }
    }
}
