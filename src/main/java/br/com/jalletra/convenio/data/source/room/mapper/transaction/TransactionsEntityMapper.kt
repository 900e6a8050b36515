/*
 * Builds a transaction entity for saving from the save parameters, taking the id from the response
 * and every other value from the payment data.
 */
package br.com.jalletra.convenio.data.source.room.mapper.transaction

import br.com.jalletra.convenio.data.source.room.entity.TransactionEntity
import br.com.jalletra.convenio.data.source.room.mapper.EntityMapper
import br.com.jalletra.convenio.domain.params.SaveTransactionOnDatabaseParams

object TransactionsEntityMapper : EntityMapper<SaveTransactionOnDatabaseParams, TransactionEntity> {
    override suspend fun toEntity(params: SaveTransactionOnDatabaseParams): TransactionEntity {
        // Arguments are positional, so their order must follow TransactionEntity's constructor.
        // Values pass through without any formatting.
        return TransactionEntity(
            params.response.id,
            params.paymentData.amount,
            params.paymentData.numberKm,
            params.paymentData.qtdLitros,
            params.paymentData.cardNumber,
            params.paymentData.matricula,
            params.paymentData.typeFuel,
        )
    }
}
