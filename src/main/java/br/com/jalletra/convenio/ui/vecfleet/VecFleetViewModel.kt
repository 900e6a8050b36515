/*
 * Exposes two actions, syncing transactions and requesting a VecFleet token. Each one runs its use
 * case through the base class's doAsyncWork rather than launching its own coroutine.
 */
package br.com.jalletra.convenio.ui.vecfleet

import br.com.jalletra.convenio.domain.usecase.transactions.SyncTransactionsUseCase
import br.com.jalletra.convenio.domain.usecase.vecfleet.RequestVecFleetTokenUseCase
import br.com.jalletra.convenio.ui.commom.BaseViewModel

class VecFleetViewModel(
    private val requestVecFleetTokenUseCase: RequestVecFleetTokenUseCase,
    private val syncTransactionsUseCase: SyncTransactionsUseCase,
) : BaseViewModel() {

    fun syncTransactions() {
        // Both actions pass Unit as the use case argument.
        doAsyncWork { syncTransactionsUseCase.execute(Unit) }
    }

    fun requestToken() {
        doAsyncWork { requestVecFleetTokenUseCase.execute(Unit) }
    }
}
