/*
 * Room database with only the transactions table, at schema version 2. Devices still on version 1
 * need a migration such as DBMigration.MIGRATION_1_2.
 */
package br.com.jalletra.convenio.data.source.room

import androidx.room.Database
import androidx.room.RoomDatabase

import br.com.jalletra.convenio.data.source.room.dao.TransactionsDAO
import br.com.jalletra.convenio.data.source.room.entity.TransactionEntity

@Database(entities = [TransactionEntity::class], version = 2)
abstract class AppDatabase: RoomDatabase() {
    abstract fun transactionsDAO(): TransactionsDAO
}
