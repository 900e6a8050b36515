/*
 * Wraps the single Lancto object under the JSON key Lancto.
 */
package br.com.jalletra.convenio.data.source.retrofit.response

import com.google.gson.annotations.SerializedName

data class LanctosResponse(
    @SerializedName("Lancto") val lancto: Lancto
)
