/*
 * Requests a VecFleet token, saves it in preferences, and reports whether a non-empty token came
 * back.
 */
package br.com.jalletra.convenio.data.repo

import br.com.jalletra.convenio.data.source.pref.AppPrefConstants
import br.com.jalletra.convenio.data.source.pref.AppPreferences
import br.com.jalletra.convenio.data.source.retrofit.RequestManager
import br.com.jalletra.convenio.data.source.retrofit.services.VecFleetAuthAPI
import br.com.jalletra.convenio.domain.repository.VecFleetAuthRepository

class VecFleetAuthRepositoryImpl(
    private val vecFleetAuthAPI: VecFleetAuthAPI,
    private val prefs: AppPreferences
) : VecFleetAuthRepository {

    override suspend fun requestToken(): Boolean {
        val result = RequestManager.requestFromApi {
            vecFleetAuthAPI.requestToken()
        }

        // A null result returns false and leaves the stored token as it is. Otherwise the token is
        // saved even when it is null or empty.
        return result?.let {
            prefs.put(AppPrefConstants.VEC_FLEET_TOKEN, it.token)

            // Non-local return, so requestToken exits here with true only for a non-empty token.
            return !it.token.isNullOrEmpty()
        } ?: false
    }

}
