/*
 * Holds one transaction row as Gson serializes it, using snake_case JSON keys.
 */
package br.com.jalletra.convenio.domain.params

import com.google.gson.annotations.SerializedName

data class Row(
    @SerializedName("km")
    val km: Long? = 0,
    @SerializedName("matricula")
    val matricula: String? = "",
    @SerializedName("n_card")
    val nCard: String? = "",
    @SerializedName("qtde_litros")
    val qtdeLitros: String? = "",
    @SerializedName("valor_total")
    val valorTotal: String? = "",
    @SerializedName("type_fuel")
    val typeFuel: String? = "",
    @SerializedName("cod_pdv")
    var codPdv: String? = "",
    @SerializedName("data_hora")
    var dateTime: String? = ""
)
