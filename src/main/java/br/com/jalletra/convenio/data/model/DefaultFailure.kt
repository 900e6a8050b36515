/*
 * Gson-mapped error body; absent keys leave the fields null, and only httpStatusCode is var, so it
 * can be set later.
 */
package br.com.jalletra.convenio.data.model

import com.google.gson.annotations.SerializedName

data class DefaultFailure(
    @SerializedName("message") val message: String? = null,
    @SerializedName("http_status_code") var httpStatusCode: Int? = null,
    @SerializedName("localized_message") val localizedMessage: String? = null,
    @SerializedName("throwable") val throwable: String? = null,
)
