/*
 * Adds an authorization token and JSON headers to each outgoing OkHttp request. Before the headers
 * are added, RequestVecFleetTokenUseCase runs, and then the token is read from AppPreferences
 * under VEC_FLEET_TOKEN. Both steps run while the instance is locked.
 */
package br.com.jalletra.convenio.data.source.retrofit.interceptors

import br.com.jalletra.convenio.data.source.pref.AppPrefConstants
import br.com.jalletra.convenio.data.source.pref.AppPreferences
import br.com.jalletra.convenio.data.source.retrofit.HttpCustom
import br.com.jalletra.convenio.domain.usecase.vecfleet.RequestVecFleetTokenUseCase
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class VecFleetAccessTokenInterceptor : Interceptor, KoinComponent {

    private val requestTokenUseCase: RequestVecFleetTokenUseCase by inject()
    private val prefs: AppPreferences by inject()


    /**
     * Because the return is inside the synchronized block, chain.proceed is locked too. Requests
     * through this interceptor therefore run one at a time, waiting for each other's network call.
     */
    override fun intercept(chain: Interceptor.Chain): Response = synchronized(this) {
        // runBlocking lets the suspending use case run inside OkHttp's blocking intercept and
        // holds the calling thread until it ends.
        runBlocking {
            try {
                requestTokenUseCase.execute(Unit)
            } catch (_: Exception) {
                // A failed token refresh is ignored; the stored token is used as is.
            }
        }

        val builder = chain.request().newBuilder()
        builder.run {
            // The token is read after the refresh attempt, so it is whatever is stored at that
            // moment, whether the refresh succeeded or not.
            addHeader(HttpCustom.Headers.Keys.AUTHORIZATION_TOKEN, prefs.getString(AppPrefConstants.VEC_FLEET_TOKEN))
            addHeader(HttpCustom.Headers.Keys.CONTENT_TYPE, HttpCustom.Headers.Values.APPLICATION_JSON)
            addHeader(HttpCustom.Headers.Keys.ACCEPT, HttpCustom.Headers.Values.APPLICATION_JSON)
        }

        return@synchronized chain.proceed(builder.build())
    }
}
