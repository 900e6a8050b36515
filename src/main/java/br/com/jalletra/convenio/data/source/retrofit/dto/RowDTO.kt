/*
 * Maps one row of a transaction sync reply through Gson; each field is a nullable String, so
 * numbers and dates stay text, and the serialized keys, one with a space and one accented, must
 * match the server's exactly.
 */
package br.com.jalletra.convenio.data.source.retrofit.dto

import com.google.gson.annotations.SerializedName

data class RowDTO(
    @SerializedName("data_criação")
    val dataCriacao: String? = "",
    @SerializedName("data_hora")
    val dataHora: String? = "",
    @SerializedName("ID")
    val iD: String? = "",
    @SerializedName("ID CARRO")
    val iDCARRO: String? = "",
    @SerializedName("km")
    val km: String? = "",
    @SerializedName("matricula")
    val matricula: String? = "",
    @SerializedName("n_card")
    val nCard: String? = "",
    @SerializedName("qtde_litros")
    val qtdeLitros: String? = "",
    @SerializedName("_RowNumber")
    val rowNumber: String? = "",
    @SerializedName("Valor_litro")
    val valorLitro: String? = "",
    @SerializedName("valor_total")
    val valorTotal: String? = ""
)
