/*
 * Same JSON key as LanctosResponse, but parsed as an array.
 */
package br.com.jalletra.convenio.data.source.retrofit.response

import com.google.gson.annotations.SerializedName

data class ListLanctosResponse(
    @SerializedName("Lancto") val lancto: List<Lancto>
)
