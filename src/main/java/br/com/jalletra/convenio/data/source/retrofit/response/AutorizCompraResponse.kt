package br.com.jalletra.convenio.data.source.retrofit.response

import com.google.gson.annotations.SerializedName

/**
 * Maps the "Autoriz" element of a sale, fleet sale or cancellation; id is the NSU and status is
 * one of ResponseStatusEnum's codes.
 */
data class AutorizCompraResponse(
    @SerializedName("IdAutoriz") val id: String,
    @SerializedName("StAutoriz") val status: String?,
    @SerializedName("Msg") val msg: String?,
    @SerializedName("CamposAdicionais") val camposAdicionais: String?,
    @SerializedName("ReImp") val reImp: String?
)
