/*
 * Runs the XML service call on the IO dispatcher and turns its outcome into an HttpResult: the raw
 * response on return, or the caught throwable.
 */
package br.com.jalletra.convenio.data.source.retrofit.client

import br.com.jalletra.convenio.data.source.retrofit.HttpResult
import br.com.jalletra.convenio.data.source.retrofit.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response

class XMLAPIClient(private val retrofit: RetrofitClient) {
    suspend fun connect(requestBody: RequestBody): HttpResult<Response<ResponseBody>> {
        return withContext(Dispatchers.IO) {
            try {
                val service = retrofit.xmlService()
                // No status check here, so an HTTP error reply still comes back as Success.
                return@withContext HttpResult.Success(service.conexao(requestBody))
            } catch (throwable: Throwable) {
                return@withContext HttpResult.Error(throwable)
            }
        }
    }
}
