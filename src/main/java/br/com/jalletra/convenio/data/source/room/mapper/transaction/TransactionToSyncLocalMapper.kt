/*
 * Converts a stored transaction entity into a Row for syncing, turning litros, amount and the
 * creation timestamp into strings.
 */
package br.com.jalletra.convenio.data.source.room.mapper.transaction

import br.com.jalletra.convenio.data.source.room.entity.TransactionEntity
import br.com.jalletra.convenio.data.source.room.mapper.LocalMapper
import br.com.jalletra.convenio.domain.params.Row
import br.com.jalletra.convenio.utils.DATE_FORMAT_DD_MM_YYYY_HH_MM_SS
import br.com.jalletra.convenio.utils.dateFromTimestamp
import br.com.jalletra.convenio.utils.formatToPattern
import br.com.jalletra.convenio.utils.toApiFormat

object TransactionToSyncLocalMapper : LocalMapper<TransactionEntity, Row> {
    override suspend fun toDomain(entity: TransactionEntity): Row {
        // Arguments are positional, so their order must match Row's constructor. Litros uses plain
        // toString, amount uses toApiFormat, and dateTime is the only argument passed by name.
        return Row(
            entity.kms,
            entity.matricula,
            entity.cardNumber,
            entity.litros.toString(),
            entity.amount.toApiFormat(),
            entity.typeFuel,
            dateTime = entity.createdAt?.run {
                // A null createdAt, or a timestamp that fails to parse, leaves dateTime
                // null instead of failing the row.
                this.dateFromTimestamp()?.formatToPattern(DATE_FORMAT_DD_MM_YYYY_HH_MM_SS)
            }
        )
    }
}
