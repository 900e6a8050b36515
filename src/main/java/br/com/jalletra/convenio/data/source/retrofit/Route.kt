/*
 * Path constants appended to a Retrofit base URL, grouped by backend; the Sync path also carries
 * its own query string.
 */
package br.com.jalletra.convenio.data.source.retrofit

object Route {

    object VecFleet {
        const val TOKEN = "/public/auth/get_token"
    }

    object Sync {
        const val RVCARDS: String =
            "/api/v2/apps/YOUR_APP_ID/tables/RVCard/Action?applicationAccessKey=YOUR_APPLICATION_ACCESS_KEY"
    }

    object Xml {
        const val ALGORIX = "/rvcards/wsInterfaceWebPos.asmx"
    }

}
