/*
 * Fetches a card balance from an XML endpoint and publishes a loading flag while the request runs.
 * fetchBalance builds a request from the card number and password and passes it to handleResponse,
 * which sends it through xmlClient on the IO dispatcher. A successful response's "Saldo" object is
 * parsed into a BalanceResponse with Gson. An unsuccessful HTTP status or a connection error
 * becomes a DefaultFailure instead. Each returned pair carries either the balance or the failure,
 * and may carry neither.
 */
package br.com.jalletra.convenio.data.repo

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import br.com.jalletra.convenio.data.model.DefaultFailure
import br.com.jalletra.convenio.data.model.PaymentData
import br.com.jalletra.convenio.data.source.retrofit.HttpResult
import br.com.jalletra.convenio.data.source.retrofit.client.XMLAPIClient
import br.com.jalletra.convenio.data.source.retrofit.payload.SaldoRequest
import br.com.jalletra.convenio.data.source.retrofit.response.BalanceResponse
import br.com.jalletra.convenio.utils.convertXMLResponse
import br.com.jalletra.convenio.utils.defaultError
import br.com.jalletra.convenio.utils.defaultFailure
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody

class UserRepository(
    private val xmlClient: XMLAPIClient
) {
    private val _isLoading = MutableLiveData<Boolean>()
    /**
     * Observers see every value posted to _isLoading through emitSource. postValue is used because
     * the updates come from IO threads.
     */
    val isLoading: LiveData<Boolean> = liveData(Dispatchers.IO) { emitSource(_isLoading) }

    suspend fun fetchBalance(paymentData: PaymentData): Pair<BalanceResponse?, DefaultFailure?> {
        return withContext(Dispatchers.IO) {
            // Set before the request is built and sent, and cleared by handleResponse on either of
            // its return paths.
            _isLoading.postValue(true)

            handleResponse(
                SaldoRequest.Builder()
                    .numeroCartao(paymentData.cardNumber)
                    .senha(paymentData.password)
                    .build()
            )
        }
    }

    private suspend fun handleResponse(payload: RequestBody): Pair<BalanceResponse?, DefaultFailure?> =
        withContext(Dispatchers.IO) {
            var failure: DefaultFailure? = null
            when (val result = xmlClient.connect(payload)) {
                is HttpResult.Success -> {
                    val response = result.data
                    // An unsuccessful HTTP status fills failure through the defaultFailure
                    // callback and skips parsing.
                    if (!response.isSuccessful) {
                        response.defaultFailure { failure = it }
                    } else {
                        // If conversion yields null or has no "Saldo" key, control falls through
                        // to the final return. A successful response without a balance therefore
                        // gives (null, null).
                        response.convertXMLResponse()?.let { xml ->
                            if (xml.has("Saldo")) {
                                val balanceString = xml.getJSONObject("Saldo").toString()
                                val balance =
                                    Gson().fromJson(balanceString, BalanceResponse::class.java)
                                // Cleared here because the early return below skips the reset at
                                // the end.
                                _isLoading.postValue(false)
                                return@withContext balance to failure
                            }
                        }
                    }
                }
                is HttpResult.Error -> result.exception.defaultError {
                    failure = it
                }
            }
            _isLoading.postValue(false)
            null to failure
        }
}
