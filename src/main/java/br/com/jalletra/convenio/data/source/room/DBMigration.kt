/*
 * Upgrades schema 1 to 2 by adding the created_at and uuid columns to transactions. Existing rows
 * get NULL in both, which is why TransactionEntity declares them nullable.
 */
package br.com.jalletra.convenio.data.source.room

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object DBMigration {
    val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Two statements, since SQLite's ALTER TABLE adds one column per statement.
            database.execSQL(
                "ALTER TABLE '${Database.Entity.Transactions.TABLE_NAME}' " +
                        "ADD COLUMN '${Database.Entity.Transactions.COLUMN_CREATED_AT}' INTEGER DEFAULT NULL"
            )

            database.execSQL(
                "ALTER TABLE '${Database.Entity.Transactions.TABLE_NAME}' " +
                        "ADD COLUMN '${Database.Entity.Transactions.COLUMN_UUID}' TEXT DEFAULT NULL"
            )
        }
    }
}
