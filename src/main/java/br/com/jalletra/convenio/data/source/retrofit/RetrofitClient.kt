/*
 * Builds one Retrofit instance when the object is first used. It converts XML bodies with
 * SimpleXML and exposes them through XMlService. The base URL comes from the webpos.url system
 * property, with a default when the property is unset. Every request goes through an OkHttp client
 * with fixed timeouts, no retry on connection failure, logging set to NONE, and an interceptor
 * that adds XML and language headers.
 */
package br.com.jalletra.convenio.data.source.retrofit

import br.com.jalletra.convenio.data.source.retrofit.services.XMlService
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.simpleframework.xml.convert.AnnotationStrategy
import org.simpleframework.xml.core.Persister
import retrofit2.Retrofit
import retrofit2.converter.simplexml.SimpleXmlConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitClient {

    //WebServices
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("webpos.url", "https://webpos.example"))
        .client(httpClient())
        .addConverterFactory(SimpleXmlConverterFactory.createNonStrict(Persister(AnnotationStrategy())))
        .build()

    private fun httpClient(): OkHttpClient {
        val httpLoggingInterceptor = HttpLoggingInterceptor()
        httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.NONE

        return OkHttpClient.Builder().apply {
            connectTimeout(10, TimeUnit.SECONDS)
            readTimeout(45, TimeUnit.SECONDS)
            writeTimeout(45, TimeUnit.SECONDS)
            // After a connection failure, OkHttp won't resend the request on its own; the call
            // fails instead.
            retryOnConnectionFailure(false)
            addInterceptor(httpLoggingInterceptor)
            addInterceptor(accessTokenProvidingInterceptor())
        }.build()
    }


    /**
     * Each call creates a new service proxy, while the Retrofit instance and its client are
     * shared.
     */
    fun xmlService() : XMlService {
        return retrofit.create(XMlService::class.java)
    }

    /**
     * Adds fixed headers to every request; "Connection: close" asks the server to end the
     * connection after each response.
     */
    private fun accessTokenProvidingInterceptor(): Interceptor {
        return Interceptor { chain ->
            val request = chain.request().newBuilder()
                .addHeader("Accept-Language", "pt-BR")
                .addHeader("Accept", "application/xml")
                .addHeader("Connection", "close")
                .addHeader("Content-Type", "text/xml;charset=utf-8")
                .build()

            chain.proceed(request)
        }
    }

}
