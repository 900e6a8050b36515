/*
 * A row of the transactions table, keyed by an id string the caller supplies. Amount, kms and
 * litros are stored as whole numbers.
 */
package br.com.jalletra.convenio.data.source.room.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import br.com.jalletra.convenio.data.source.room.Database
import br.com.jalletra.convenio.utils.getCalendarInstanceSPTimeZone

import java.util.UUID

/**
 * When an instance is built without createdAt or uuid, they take new values: epoch millis from the
 * calendar helper and a random UUID. Rows migrated from version 1 hold NULL instead, and createdAt
 * is a var, so it can be reassigned.
 */
@Entity(tableName = Database.Entity.Transactions.TABLE_NAME)
data class TransactionEntity (
    @PrimaryKey @ColumnInfo(name = Database.Entity.Transactions.COLUMN_ID) val id: String,
    @ColumnInfo(name = Database.Entity.Transactions.COLUMN_AMOUNT) val amount: Long,
    @ColumnInfo(name = Database.Entity.Transactions.COLUMN_KMS) val kms: Long,
    @ColumnInfo(name = Database.Entity.Transactions.COLUMN_LITROS) val litros: Long,
    @ColumnInfo(name = Database.Entity.Transactions.COLUMN_CARDNUMBER) val cardNumber: String,
    @ColumnInfo(name = Database.Entity.Transactions.COLUMN_MATRICULA) val matricula: String,
    @ColumnInfo(name = Database.Entity.Transactions.COLUMN_TYPEFUEL) val typeFuel: String,
    @ColumnInfo(name = Database.Entity.Transactions.COLUMN_CREATED_AT) var createdAt: Long? = getCalendarInstanceSPTimeZone().timeInMillis,
    @ColumnInfo(name = Database.Entity.Transactions.COLUMN_UUID) val uuid: String? = UUID.randomUUID().toString(),
)
