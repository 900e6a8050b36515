/*
 * Builds the XML request body for cancelling an authorization. The Builder's setters store the
 * card number, the authorization id and the amount, and build wraps them with the header, common
 * info and footer inherited from XMLRequestDefaults.
 */
package br.com.jalletra.convenio.data.source.retrofit.payload

import okhttp3.RequestBody

class CancelRequest {

    /**
     * With the defaults, an unset field is still sent, as an empty element or as 0.
     */
    data class Builder(
        private var cardNumber: String = "",
        private var id: String = "",
        private var amount: Long = 0
    ) : XMLRequestDefaults() {

        fun numeroCartao(cardNumber: String): Builder {
            this.cardNumber = cardNumber
            return this
        }

        fun idAutorizacao(id: String) : Builder {
            this.id = id
            return this
        }

        fun valor(amount: Long): Builder {
            this.amount = amount
            return this
        }

        /**
         * Each call to build reassigns the inherited body field before joining header, body and
         * footer. The amount is written as its Long digits, so 1500 becomes
         * <strVlCompra>1500</strVlCompra>.
         */
        fun build(): RequestBody {
            body = "<WebPOS_CancelarAutorizacao xmlns = \"http://tempuri.org/Algorix.Web.Cartao/wsInterfaceWebPOS\">" +
                    commomBodyInfo +
                    "<strIdAutoriz>" + id + "</strIdAutoriz>" +
                    "<strNuCartaoCompleto>" + cardNumber + "</strNuCartaoCompleto>" +
                    "<strVlCompra>" + amount + "</strVlCompra>" +
                    "</WebPOS_CancelarAutorizacao>"

            return (header + body + footer).toXMLRequestBody()
        }
    }
}
