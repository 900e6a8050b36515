/*
 * Wraps the repository save so no exception reaches the caller; runCatching turns any thrown
 * exception into null, and success yields Unit.
 */
package br.com.jalletra.convenio.domain.usecase.transactions

import br.com.jalletra.convenio.domain.params.SaveTransactionOnDatabaseParams
import br.com.jalletra.convenio.domain.repository.VecFleetRepository
import br.com.jalletra.convenio.domain.usecase.UseCase

class SaveTransactionOnDatabaseUseCase(
    private val vecFleetRepository: VecFleetRepository
) : UseCase<SaveTransactionOnDatabaseParams, Unit?> {
    override suspend fun execute(param: SaveTransactionOnDatabaseParams): Unit? {
        // Null is the only failure signal, and the exception itself is discarded.
        return runCatching {
            vecFleetRepository.saveTransactionOnDatabase(param)
        }.getOrNull()
    }
}
