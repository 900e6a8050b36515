/*
 * Keeps fleet transactions in the local database until the sync API takes them.
 * saveTransactionOnDatabase maps params to an entity and inserts it. syncTransactions maps every
 * entity to a row stamped with the store code, adds the last known location and sends all rows in
 * one request. It then deletes each entity whose row shows up in the reply, pairing entities and
 * rows by index; this works because rows is mapped from transactions in the same order.
 */
package br.com.jalletra.convenio.data.repo

import br.com.jalletra.convenio.data.source.pref.AppPrefConstants
import br.com.jalletra.convenio.data.source.pref.AppPreferences
import br.com.jalletra.convenio.data.source.retrofit.RequestManager
import br.com.jalletra.convenio.data.source.retrofit.services.RVCardsSyncAPI
import br.com.jalletra.convenio.data.source.room.dao.TransactionsDAO
import br.com.jalletra.convenio.data.source.room.mapper.transaction.TransactionToSyncLocalMapper
import br.com.jalletra.convenio.data.source.room.mapper.transaction.TransactionsEntityMapper
import br.com.jalletra.convenio.domain.params.SaveTransactionOnDatabaseParams
import br.com.jalletra.convenio.domain.params.SyncTransactionsParams
import br.com.jalletra.convenio.domain.repository.VecFleetRepository
import br.com.jalletra.convenio.domain.services.LocationTracker

class VecFleetRepositoryImpl(
    private val transactionsDAO: TransactionsDAO,
    private val rvCardsSyncAPI: RVCardsSyncAPI,
    private val prefs: AppPreferences,
    private val locationTracker: LocationTracker
) : VecFleetRepository {

    override suspend fun saveTransactionOnDatabase(params: SaveTransactionOnDatabaseParams) {
        transactionsDAO.insert(TransactionsEntityMapper.toEntity(params))
    }

    /**
     * Sends every stored sale and removes from the database the ones the API answers with; a failed
     * call throws and leaves them all stored for the next sync.
     */
    override suspend fun syncTransactions() {
        val transactions = transactionsDAO.getAll()
        // With nothing stored, no request is sent.
        if (transactions.isEmpty()) return

        val rows = transactions.map { entity ->
            TransactionToSyncLocalMapper.toDomain(entity).apply { codPdv = prefs.getString(AppPrefConstants.STORE_CODE) }
        }
        val params = SyncTransactionsParams(rows = rows)
        // When params.properties is null, the location is dropped and the request goes without it.
        params.properties?.location = locationTracker.lastKnownLocation()

        // A null response or null rows list becomes empty, so nothing is deleted.
        val synced = RequestManager.requestFromApi { rvCardsSyncAPI.syncTransactions(params) }?.rows.orEmpty()

        // A stored sale counts as taken when a returned row carries the same card, date and values.
        transactions.forEachIndexed { index, entity ->
            val row = rows[index]
            // Example: two stored sales with the same card, time, total, litres and matricula both
            // match one returned row, so both are deleted.
            val taken = synced.any {
                it.nCard == row.nCard && it.dataHora == row.dateTime && it.valorTotal == row.valorTotal &&
                        it.qtdeLitros == row.qtdeLitros && it.matricula == row.matricula
            }
            if (taken) transactionsDAO.delete(entity)
        }
    }
}
