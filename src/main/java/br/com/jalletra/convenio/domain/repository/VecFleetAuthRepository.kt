/*
 * Declares a suspending token request whose Boolean result callers receive.
 */
package br.com.jalletra.convenio.domain.repository

interface VecFleetAuthRepository {
    suspend fun requestToken(): Boolean
}
