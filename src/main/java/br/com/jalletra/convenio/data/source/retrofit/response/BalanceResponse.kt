package br.com.jalletra.convenio.data.source.retrofit.response

import com.google.gson.annotations.SerializedName

/**
 * Maps the "Saldo" element; errorCode "0" means success, otherwise msg says why. The figures
 * arrive as display text.
 */
data class BalanceResponse(
    @SerializedName("CdErro") val errorCode: String?,
    @SerializedName("Msg") val msg: String?,
    @SerializedName("DtVencFatura") val dueDate: String?,
    @SerializedName("QtPontos") val points: String?,
    @SerializedName("VlSaldo") val availableAmount: String?
)
