/*
 * Posts a caller-built OkHttp RequestBody to Route.Xml.ALGORIX. The caller sets the content type
 * and parses the raw ResponseBody.
 */
package br.com.jalletra.convenio.data.source.retrofit.services

import br.com.jalletra.convenio.data.source.retrofit.Route
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface XMlService {
    @POST(Route.Xml.ALGORIX)
    suspend fun conexao(@Body requestBody: RequestBody): Response<ResponseBody>
}
