package br.com.jalletra.convenio.domain.params

import com.google.gson.annotations.SerializedName

/**
 * Body of the fleet token request: the fleet account's credentials. Every field defaults, so
 * RequestVecFleetTokenParams() is complete.
 */
data class RequestVecFleetTokenParams(
    @SerializedName("username")
    val username: String? = "",
    @SerializedName("password")
    val password: String? = ""
)
