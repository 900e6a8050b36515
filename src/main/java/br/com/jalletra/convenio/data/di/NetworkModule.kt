package br.com.jalletra.convenio.data.di

import br.com.jalletra.convenio.data.source.retrofit.interceptors.VecFleetAccessTokenInterceptor
import br.com.jalletra.convenio.data.source.retrofit.services.RVCardsSyncAPI
import br.com.jalletra.convenio.data.source.retrofit.services.VecFleetAuthAPI
import okhttp3.OkHttpClient
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Both clients are OkHttpClient singletons, so these qualifiers are the only way get tells them
 * apart.
 */
private const val VEC_FLEET_AUTH_CLIENT = "vec_fleet_auth_client"
private const val RV_CARDS_SYNC_CLIENT = "rv_cards_sync_client"

/**
 * Network Dependency Injection module for the fleet JSON APIs. Each API has its own client: only
 * the sync client carries the token interceptor, so the token call never goes through it. Base
 * URLs come from the "vecfleet.auth.url" and "vecfleet.sync.url" system properties.
 */
val networkModule: Module = module {
    single<OkHttpClient>(named(VEC_FLEET_AUTH_CLIENT)) { OkHttpClient.Builder().build() }

    single<OkHttpClient>(named(RV_CARDS_SYNC_CLIENT)) {
        OkHttpClient.Builder()
            .addInterceptor(VecFleetAccessTokenInterceptor())
            .build()
    }

    // A base URL with a path must end in '/', or Retrofit's baseUrl throws when this API is first
    // resolved.
    single<VecFleetAuthAPI> {
        Retrofit.Builder()
            .baseUrl(System.getProperty("vecfleet.auth.url", "https://vecfleet.example"))
            .client(get(named(VEC_FLEET_AUTH_CLIENT)))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(VecFleetAuthAPI::class.java)
    }

    // Must take the sync qualifier, since that is the client carrying the token interceptor.
    single<RVCardsSyncAPI> {
        Retrofit.Builder()
            .baseUrl(System.getProperty("vecfleet.sync.url", "https://sync.example"))
            .client(get(named(RV_CARDS_SYNC_CLIENT)))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(RVCardsSyncAPI::class.java)
    }
}
