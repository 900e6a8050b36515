/*
 * Runs the repository sync with the same handling as the save use case: any exception becomes
 * null, and success becomes Unit.
 */
package br.com.jalletra.convenio.domain.usecase.transactions

import br.com.jalletra.convenio.domain.repository.VecFleetRepository
import br.com.jalletra.convenio.domain.usecase.UseCase

class SyncTransactionsUseCase(
    private val vecFleetRepository: VecFleetRepository
) : UseCase<Unit, Unit?> {
    override suspend fun execute(param: Unit): Unit? {
        return runCatching {
            vecFleetRepository.syncTransactions()
        }.getOrNull()
    }
}
