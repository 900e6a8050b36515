/*
 * Base network exception whose message falls back to the cause's message when none is given.
 */
package br.com.jalletra.convenio.data.source.retrofit.exceptions

open class MyNetworkException(message: String? = null, cause: Throwable? = null) :
    Exception(message ?: cause?.message, cause)
