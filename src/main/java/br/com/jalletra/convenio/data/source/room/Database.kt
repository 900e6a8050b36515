/*
 * Holds the table, column and SQL names shared by the entity, the DAO and the migration, so
 * renaming a constant here changes every user at once.
 */
package br.com.jalletra.convenio.data.source.room

object Database {
    const val NAME = "rv_cards_room_database"


    object Entity {
        object Transactions {
            const val TABLE_NAME = "transactions"
            const val COLUMN_ID = "id"
            const val COLUMN_AMOUNT = "amount"
            const val COLUMN_KMS = "kms"
            const val COLUMN_LITROS = "litros"
            const val COLUMN_CARDNUMBER = "card_number"
            const val COLUMN_MATRICULA = "matricula"
            const val COLUMN_TYPEFUEL = "type_fuel"
            const val COLUMN_CREATED_AT = "created_at"
            const val COLUMN_UUID = "uuid"


            /**
             * These queries are built from the constants above, and Room checks them against
             * TransactionEntity at compile time.
             */
            object Query {
                const val DELETE_ALL = "DELETE FROM $TABLE_NAME"
                /**
                 * The :matricula placeholder binds to the DAO parameter of the same name.
                 */
                const val DELETE_BY_MATRICULA = "DELETE FROM $TABLE_NAME WHERE $COLUMN_MATRICULA = :matricula"
                const val SELECT_ALL = "SELECT * FROM $TABLE_NAME"
                /**
                 * The newest row: latest creation time, then the latest inserted.
                 */
                const val SELECT_LIMIT_1 = "SELECT * FROM $TABLE_NAME ORDER BY $COLUMN_CREATED_AT DESC, rowid DESC LIMIT 1"
            }
        }
    }
}
