/*
 * Requests a token from Route.VecFleet.TOKEN. The default argument lets callers omit the body and
 * send a new RequestVecFleetTokenParams. Non-2xx replies come back in the Response without
 * throwing.
 */
package br.com.jalletra.convenio.data.source.retrofit.services

import br.com.jalletra.convenio.data.source.retrofit.Route
import br.com.jalletra.convenio.data.source.retrofit.dto.VecFleetTokenDTO
import br.com.jalletra.convenio.domain.params.RequestVecFleetTokenParams

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface VecFleetAuthAPI {
    @POST(Route.VecFleet.TOKEN)
    suspend fun requestToken(@Body requestBody: RequestVecFleetTokenParams = RequestVecFleetTokenParams()): Response<VecFleetTokenDTO>
}
