/*
 * Bundles an authorization response with its payment data so both reach the save step together.
 */
package br.com.jalletra.convenio.domain.params

import br.com.jalletra.convenio.data.model.PaymentData
import br.com.jalletra.convenio.data.source.retrofit.response.AutorizCompraResponse

data class SaveTransactionOnDatabaseParams(
    val response: AutorizCompraResponse,
    val paymentData: PaymentData
)
