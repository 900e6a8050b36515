/*
 * Suspending single-method contract that each use case below implements.
 */
package br.com.jalletra.convenio.domain.usecase

interface UseCase<in Param, out Return> {
    suspend fun execute(param: Param): Return
}
