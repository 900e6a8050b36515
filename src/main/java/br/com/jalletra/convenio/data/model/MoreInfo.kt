/*
 * Holds cnpj, fantasyName and balance, each as a nullable String.
 */
package br.com.jalletra.convenio.data.model

data class MoreInfo(
    val cnpj: String?,
    val fantasyName: String?,
    val balance: String?,
)
