/*
 * Sealed result of a request: Success carries a non-null payload and Error carries the Throwable,
 * so a when over it needs no else branch.
 */
package br.com.jalletra.convenio.data.source.retrofit

sealed class HttpResult<out T : Any> {

    data class Success<out T : Any>(val data: T) : HttpResult<T>()
    data class Error(val exception: Throwable): HttpResult<Nothing>()

    override fun toString(): String {
        return when (this) {
            is Success<*> -> "Success[data=${this.data}]"
            is Error -> "Error[exception=$exception]"
        }
    }

}
