/*
 * Builds the XML body for a fleet purchase authorization. Chained setters fill in the card,
 * password, installments, amount, km and litres, and build places them between the shared header,
 * common info and footer.
 */
package br.com.jalletra.convenio.data.source.retrofit.payload

import okhttp3.RequestBody

class FrotaRequest {

    /**
     * Installments defaults to 1 and the numeric fields to 0, so an unset value is sent as 1 or 0
     * rather than left out.
     */
    data class Builder(
        private var cardNumber: String = "",
        private var password: String = "",
        private var installments: Int = 1,
        private var amount: Long = 0,
        private var numberKm: Long = 0,
        private var qtdLitros: Long = 0
    ) : XMLRequestDefaults() {

        /**
         * apply returns this Builder, so setters can be chained in any order; the last call for a
         * field wins.
         */
        fun numeroCartao(cardNumber: String) = apply { this.cardNumber = cardNumber }

        fun senha(password: String) = apply { this.password = password }

        fun parcelas(installments: Int) = apply { this.installments = installments }

        fun valor(amount: Long) = apply { this.amount = amount }

        fun numberKm(numberKm: Long) = apply { this.numberKm = numberKm }

        fun qtdLitros(qtdLitros: Long) = apply { this.qtdLitros = qtdLitros }

        fun build(): RequestBody {
            // The holder-name and birth-date elements are always sent empty. String templates
            // insert the values, so amount 2500 with default installments gives
            // <strVlCompra>2500</strVlCompra> and <strQtParcelas>1</strQtParcelas>.
            body = "<WebPOS_AutorizarCompraFrota " +
                    "xmlns=\"http://tempuri.org/Algorix.Web.Cartao/wsInterfaceWebPOS\">" +
                    commomBodyInfo +
                    "<strNuCompletoCartao>$cardNumber</strNuCompletoCartao>" +
                    "<strNmPortadorCartao/>" +
                    "<strQtParcelas>$installments</strQtParcelas>" +
                    "<strVlCompra>$amount</strVlCompra>" +
                    "<strNuSenhaCartao>$password</strNuSenhaCartao>" +
                    "<strNuKm>$numberKm</strNuKm>" +
                    "<strQtLitros>$qtdLitros</strQtLitros>" +
                    "<strDDouMMouAANasc/>" +
                    "</WebPOS_AutorizarCompraFrota>"

            return (header + body + footer).toXMLRequestBody()
        }
    }
}
