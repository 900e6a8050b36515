/*
 * Passes the token request straight to the auth repository; unlike the transaction use cases it
 * catches nothing, so exceptions reach the caller.
 */
package br.com.jalletra.convenio.domain.usecase.vecfleet

import br.com.jalletra.convenio.domain.repository.VecFleetAuthRepository
import br.com.jalletra.convenio.domain.usecase.UseCase

class RequestVecFleetTokenUseCase(
    private val vecFleetAuthRepository: VecFleetAuthRepository
) : UseCase<Unit, Boolean> {
    override suspend fun execute(param: Unit): Boolean {
        return vecFleetAuthRepository.requestToken()
    }
}
