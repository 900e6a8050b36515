/*
 * Runs one Retrofit call and returns its body or throws. A successful response returns body(),
 * which is null when the response has no body. A failure status maps to a typed exception. Any
 * other Exception raised while calling, including I/O errors, is rebuilt as MyNetworkException.
 * The request lambda is invoked exactly once and is never retried.
 */
package br.com.jalletra.convenio.data.source.retrofit

import android.content.Context
import br.com.jalletra.convenio.data.source.retrofit.exceptions.MyNetworkException
import br.com.jalletra.convenio.data.source.retrofit.exceptions.NotFoundException
import br.com.jalletra.convenio.data.source.retrofit.exceptions.ServerErrorException
import br.com.jalletra.convenio.data.source.retrofit.exceptions.UnauthorizedException
import br.com.jalletra.convenio.utils.getFormatedMessage
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import retrofit2.Response

object RequestManager : KoinComponent {

    private val context: Context by inject()

    suspend fun <T : Any> requestFromApi(request: suspend () -> Response<T>) : T? {
        return try {
            val response = request.invoke()
            if (response.isSuccessful) return response.body()
            else {
                val errorBody = response.errorBody()
                // An empty or non-object error body gives no JSON, so the status still decides.
                val errorResponse: JsonObject? =
                    runCatching { JsonParser.parseString(errorBody?.string()).asJsonObject }.getOrNull()
                // Falls back to the HTTP status message when there is no JSON "message" field.
                val message: String = errorResponse?.get("message")?.asString ?: response.message()

                // The status code wins over the body message. A 503 with a JSON message "x"
                // becomes ServerErrorException("503 - Erro no servidor"), while a 400 keeps "x". A
                // 400 with no JSON falls back to response.message().
                val exception = when (response.code()) {
                    401 -> UnauthorizedException("Não Autorizado")
                    404 -> NotFoundException("Não encontrado")
                    in 500..599 -> ServerErrorException("${response.code()} - Erro no servidor")
                    else -> MyNetworkException(message)
                }
                // This throw lands in the catch below. The three known types pass through
                // unchanged, but a MyNetworkException thrown here is caught and rebuilt from its
                // formatted message and cause.
                throw exception
            }
        } catch (e: Exception) {
            // Known HTTP errors pass through; anything else is wrapped as a network error
            val exception: Exception =
                if (e is UnauthorizedException || e is NotFoundException || e is ServerErrorException)
                    e
                else MyNetworkException(e.getFormatedMessage(), e.cause)

            throw exception
        }
    }

}
