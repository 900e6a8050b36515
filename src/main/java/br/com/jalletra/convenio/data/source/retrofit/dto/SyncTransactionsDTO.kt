/*
 * Wraps the sync reply's RowDTO list, which Gson reads from the "Rows" key.
 */
package br.com.jalletra.convenio.data.source.retrofit.dto

import com.google.gson.annotations.SerializedName

data class SyncTransactionsDTO(
    @SerializedName("Rows")
    val rows: List<RowDTO>? = emptyList()
)
