/*
 * Network exception subtype that passes message and cause unchanged to MyNetworkException.
 */
package br.com.jalletra.convenio.data.source.retrofit.exceptions

class NotFoundException(message: String? = null, cause: Throwable? = null) :
    MyNetworkException(message, cause)
