/*
 * Posts SyncTransactionsParams as the request body to Route.Sync.RVCARDS. Callers get a Response,
 * so HTTP error statuses come back to them instead of being thrown.
 */
package br.com.jalletra.convenio.data.source.retrofit.services

import br.com.jalletra.convenio.data.source.retrofit.Route
import br.com.jalletra.convenio.data.source.retrofit.dto.SyncTransactionsDTO
import br.com.jalletra.convenio.domain.params.SyncTransactionsParams

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface RVCardsSyncAPI {
    @POST(Route.Sync.RVCARDS)
    suspend fun syncTransactions(@Body requestBody: SyncTransactionsParams): Response<SyncTransactionsDTO>
}
