/*
 * Defines the two lancto kinds, each with a short tag and a readable label.
 */
package br.com.jalletra.convenio.domain.enum_

enum class LanctoTypeEnum(val tag: String, val description: String) {
    VENDA("V", "Venda"),
    ESTORNO("CV", "Estorno");

    companion object {
        fun fromTag(tag: String): LanctoTypeEnum? {
            // Looks up the tag exactly; an unknown tag returns null.
            return values().associateBy(LanctoTypeEnum::tag)[tag]
        }
    }
}
