/*
 * Uses the same message fallback but extends Exception directly, so catching MyNetworkException
 * does not catch it.
 */
package br.com.jalletra.convenio.data.source.retrofit.exceptions

class UnauthorizedException(message: String? = null, cause: Throwable? = null) :
    Exception(message ?: cause?.message, cause)
