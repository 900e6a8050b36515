/*
 * Settings block that Gson maps under capitalized JSON names, nested inside the sync request body.
 */
package br.com.jalletra.convenio.domain.params

import com.google.gson.annotations.SerializedName

data class Properties(
    @SerializedName("Locale")
    val locale: String? = "pt-BR",
    @SerializedName("Location")
    var location: String? = "",
    @SerializedName("Timezone")
    val timezone: String? = "E. South America Standard Time"
)
