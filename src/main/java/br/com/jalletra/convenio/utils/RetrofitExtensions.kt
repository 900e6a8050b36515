/*
 * Turns Retrofit results and thrown errors into caller callbacks, running each callback on the IO
 * dispatcher. defaultResponse hands over a non-null body, defaultFailure parses the JSON error
 * body into a DefaultFailure tagged with the HTTP code, and defaultError wraps a throwable with a
 * user-facing message from getFormatedMessage.
 */
package br.com.jalletra.convenio.utils

import br.com.jalletra.convenio.data.model.DefaultFailure
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response
import java.net.ConnectException
import java.net.UnknownHostException

suspend fun <T> Response<T>?.defaultResponse(success: (result: T) -> Unit) {
    withContext(Dispatchers.IO) {
        // A null response or an empty body skips success entirely, so the caller gets no call at
        // all.
        val result = this@defaultResponse?.body()
        result?.let { success(it) }
    }
}

suspend fun <T> Response<T>?.defaultFailure(failure: (failure: DefaultFailure) -> Unit) {
    withContext(Dispatchers.IO) {
        try {
            val gson = Gson()
            // When there is no error body, Gson returns null for null input and the also block
            // then throws; the catch turns that into the generic failure message.
            val defaultFailure = gson.fromJson(
                this@defaultFailure?.errorBody()?.string(),
                DefaultFailure::class.java
            ).also {
                it.httpStatusCode = this@defaultFailure?.code()
            }
            failure(defaultFailure)
        } catch (e: Exception) {
            failure(DefaultFailure("Ocorreu um erro no recebimento dos dados.\nPor favor tente novamente."))
        }
    }
}

suspend fun Throwable?.defaultError(error: (defaultFailure: DefaultFailure) -> Unit) =
    withContext(Dispatchers.IO) {
        // A null throwable produces no callback.
        this@defaultError?.let { throwable ->
            try {
                error(
                    DefaultFailure(
                        throwable.getFormatedMessage(),
                        null,
                        throwable.localizedMessage,
                        throwable.toString()
                    )
                )
            } catch (e: Exception) {
                error(DefaultFailure("Ocorreu um erro no recebimento dos dados.\nPor favor tente novamente."))
            }
        }
    }


/**
 * Connection and DNS failures get fixed Portuguese messages, and any other throwable uses its own
 * message or a generic fallback.
 */
fun Throwable.getFormatedMessage() = when (this) {
    is ConnectException -> "Erro ao estabelecer conexão com o servidor"
    is UnknownHostException -> "Verifique sua conexão com a internet"
    else -> this.message ?: "Ocorreu um erro inesperado"
}
