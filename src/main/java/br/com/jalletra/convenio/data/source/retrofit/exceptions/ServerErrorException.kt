/*
 * Network exception subtype whose message defaults to a fixed text unless the caller passes
 * another.
 */
package br.com.jalletra.convenio.data.source.retrofit.exceptions

class ServerErrorException(message: String? = "Erro no servidor", cause: Throwable? = null) :
    MyNetworkException(message, cause)
