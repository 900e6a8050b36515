/*
 * Holds the token string that Gson reads from a JSON reply; null when the key is absent.
 */
package br.com.jalletra.convenio.data.source.retrofit.dto

import com.google.gson.annotations.SerializedName

data class VecFleetTokenDTO(
    @SerializedName("token")
    val token: String? = null
)
