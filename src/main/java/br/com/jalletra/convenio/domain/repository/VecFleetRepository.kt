/*
 * Contract used by both transaction use cases: save one transaction from its params, or sync.
 */
package br.com.jalletra.convenio.domain.repository

import br.com.jalletra.convenio.domain.params.SaveTransactionOnDatabaseParams

interface VecFleetRepository {
    suspend fun saveTransactionOnDatabase(params: SaveTransactionOnDatabaseParams)
    suspend fun syncTransactions()
}
