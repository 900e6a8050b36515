/*
 * Groups HTTP header names, a JSON content-type value and response status strings as nested
 * constant objects, referenced as paths such as HttpCustom.Headers.Keys.AUTHORIZATION.
 */
package br.com.jalletra.convenio.data.source.retrofit

object HttpCustom {

    object Headers {

        object Keys {
            const val ACCEPT = "Accept"
            const val CONTENT_TYPE = "Content-Type"
            const val AUTHORIZATION = "Authorization"
            const val AUTHORIZATION_TOKEN = "Authorization-Token"
            /**
             * By convention, a server uses this header to spot a repeated request.
             */
            const val IDEMPOTENCY_KEY = "X-Idempotency-Key"
        }

        object Values {
            const val APPLICATION_JSON = "application/json"
        }
    }

    object Status {
        const val AUTHORIZED = "authorized"
        const val CAPTURED = "captured"
        const val VALID = "valid"
    }
}
