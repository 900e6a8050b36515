/*
 * Names the two receipt audiences, each with a display label.
 */
package br.com.jalletra.convenio.domain.enum_

enum class ReceiptTypeEnum(val description: String){
    CUSTOMER("Cliente"),
    MERCHANT("Fornecedor");

    companion object {
        fun fromDescription(description: String): ReceiptTypeEnum? {
            // Matching is exact and case-sensitive, so any unmatched label returns null.
            return values().associateBy(ReceiptTypeEnum::description)[description]
        }
    }
}
