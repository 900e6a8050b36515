/*
 * Holds one JSON entry parsed by Gson; all three values stay as raw strings.
 */
package br.com.jalletra.convenio.data.source.retrofit.response

import com.google.gson.annotations.SerializedName

data class Lancto(
    @SerializedName("TpLancto")val tpLancto: String,
    @SerializedName("VlLancto") val vlLancto: String,
    @SerializedName("NuCartao") val nuCartao: String
)
