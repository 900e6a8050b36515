/*
 * Pairs three response outcomes with single-letter status codes; for example, SUCCESS is "A".
 */
package br.com.jalletra.convenio.domain.enum_

enum class ResponseStatusEnum(val status: String){
    SUCCESS("A"),
    ERROR("E"),
    FAILURE("R");
}
