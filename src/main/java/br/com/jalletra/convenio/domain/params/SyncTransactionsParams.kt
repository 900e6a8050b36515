/*
 * Top-level Gson request body for syncing rows, defaulting to an "Add" action with default
 * Properties.
 */
package br.com.jalletra.convenio.domain.params

import com.google.gson.annotations.SerializedName

data class SyncTransactionsParams(
    @SerializedName("Action")
    val action: String? = "Add",
    @SerializedName("Properties")
    val properties: Properties? = Properties(),
    @SerializedName("Rows")
    var rows: List<Row>? = emptyList()
)
