/*
 * Room generates this implementation. Every method is blocking rather than suspend, so callers
 * must run it off the main thread, because Room rejects main-thread queries by default.
 */
package br.com.jalletra.convenio.data.source.room.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

import br.com.jalletra.convenio.data.source.room.Database.Entity
import br.com.jalletra.convenio.data.source.room.entity.TransactionEntity

@Dao
interface TransactionsDAO {
    @Query(Entity.Transactions.Query.SELECT_ALL)
    fun getAll(): List<TransactionEntity>

    @Query(Entity.Transactions.Query.DELETE_ALL)
    fun deleteAll()

    @Query(Entity.Transactions.Query.DELETE_BY_MATRICULA)
    fun deleteBy(matricula: String)

    /**
     * The newest transaction, or null when the table is empty.
     */
    @Query(Entity.Transactions.Query.SELECT_LIMIT_1)
    fun getLast(): TransactionEntity?

    @Insert
    fun insert(transaction: TransactionEntity): Long

    /**
     * Matches rows by the primary key id alone.
     */
    @Delete
    fun delete(transaction: TransactionEntity)
}
