/*
 * Sends sale, fleet sale and refund requests through the XML client and turns each reply into a
 * pair of authorization response and failure. A shared loading flag is raised by each request
 * method and lowered by handleResponse on each of its branches. Installment options are computed
 * locally from the amount. Authorized sales are written to preferences as the last sale. Separate
 * save methods keep the last payment or refund data and a cancel flag in preferences with
 * NonCancellable, so those writes finish even if the caller's scope is cancelled.
 */
package br.com.jalletra.convenio.data.repo

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import br.com.jalletra.convenio.data.model.DefaultFailure
import br.com.jalletra.convenio.data.model.PaymentData
import br.com.jalletra.convenio.data.model.RefundData
import br.com.jalletra.convenio.data.source.pref.AppPrefConstants
import br.com.jalletra.convenio.data.source.pref.AppPreferences
import br.com.jalletra.convenio.data.source.retrofit.HttpResult
import br.com.jalletra.convenio.data.source.retrofit.client.XMLAPIClient
import br.com.jalletra.convenio.data.source.retrofit.payload.CancelRequest
import br.com.jalletra.convenio.data.source.retrofit.payload.FrotaRequest
import br.com.jalletra.convenio.data.source.retrofit.payload.VendaRequest
import br.com.jalletra.convenio.data.source.retrofit.response.AutorizCompraResponse
import br.com.jalletra.convenio.domain.enum_.ResponseStatusEnum
import br.com.jalletra.convenio.utils.convertXMLResponse
import br.com.jalletra.convenio.utils.defaultError
import br.com.jalletra.convenio.utils.defaultFailure
import br.com.jalletra.convenio.utils.formatCardNumber
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import okhttp3.RequestBody
import retrofit2.Response

class TransactionRepository(
    private val xmlClient: XMLAPIClient,
    private val appPreferences: AppPreferences,
    private val context: Context
) {

    /**
     * Written only with postValue, because callers run on IO or Default threads; isLoading
     * re-emits it through emitSource, so active observers see each posted value.
     */
    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = liveData(Dispatchers.IO) {
        emitSource(_isLoading)
    }

    /**
     * The flag is raised and lowered around the local computation; no network call happens here.
     */
    suspend fun calculateInstallments(amount: Long): Array<String> = withContext(Dispatchers.IO) {
        _isLoading.postValue(true)
        val result = calculateInstallmentsParceladoVendedor(amount)
        _isLoading.postValue(false)
        return@withContext result
    }

    private suspend fun calculateInstallmentsParceladoVendedor(amount: Long) = withContext(Dispatchers.Default) {
        val installmentsList = mutableListOf<String>()
        val MIN_VALUE_OF_INSTALLMENT = 500
        val MAX_AUTHORIZED_INSTALLMENTS = 24

        // Amounts below 1000 give one option, the whole amount, so 800 yields ["800"].
        if (amount < 1000) {
            installmentsList.add("$amount")
        } else {
            // Integer division by the 500 minimum, capped at 24 options, so 2600 gives 5 while
            // 20000 gives 40, which is capped to 24.
            val installments = amount.div(MIN_VALUE_OF_INSTALLMENT)
            val verifyInstallments =
                if (installments > MAX_AUTHORIZED_INSTALLMENTS) MAX_AUTHORIZED_INSTALLMENTS else installments.toInt()
            for (i in 1..verifyInstallments) {
                // Entry i-1 is the value of each of i installments, with the remainder dropped:
                // 2600 yields 2600, 1300, 866, 650, 520.
                val value = amount.div(i)
                installmentsList.add("$value")
            }
        }
        return@withContext installmentsList.toTypedArray()
    }

    suspend fun doTransaction(paymentData: PaymentData) = withContext(Dispatchers.IO) {
        _isLoading.postValue(true)
        // The sale request carries the password and installment count; the built payload is sent
        // as a RequestBody.
        val payload = VendaRequest.Builder()
            .valor(paymentData.amount)
            .parcelas(paymentData.installment)
            .numeroCartao(paymentData.cardNumber)
            .senha(paymentData.password)
            .build()
        return@withContext handleResponse(payload)
    }

    suspend fun doTransactionFrota(paymentData: PaymentData) = withContext(Dispatchers.IO) {
        _isLoading.postValue(true)
        // Same as a sale plus kilometres and litres.
        val payload = FrotaRequest.Builder()
            .valor(paymentData.amount)
            .parcelas(paymentData.installment)
            .numeroCartao(paymentData.cardNumber)
            .senha(paymentData.password)
            .numberKm(paymentData.numberKm)
            .qtdLitros(paymentData.qtdLitros)
            .build()
        return@withContext handleResponse(payload)
    }

    suspend fun doRefund(refundData: RefundData) = withContext(Dispatchers.IO) {
        _isLoading.postValue(true)
        // A refund identifies the original sale by its nsu, sent as idAutorizacao, and has no
        // installments or password.
        val payload = CancelRequest.Builder()
            .valor(refundData.amount)
            .numeroCartao(refundData.cardNumber)
            .idAutorizacao(refundData.nsu)
            .build()
        return@withContext handleResponse(payload)
    }

    /**
     * Returns Pair<AutorizCompraResponse?, DefaultFailure?>; on a successful HTTP reply the
     * failure is always null, and the response is null too when the body has no "Autoriz" object
     * or cannot be converted.
     */
    private suspend fun handleResponse(payload: RequestBody) = withContext(Dispatchers.IO) {
        var error: DefaultFailure? = null
        // Error covers exceptions raised by the connection; Success holds any HTTP reply,
        // including non-2xx ones handled below.
        when (val result = xmlClient.connect(payload)) {
            is HttpResult.Success -> {
                val response = result.data
                if (response.isSuccessful) {
                    val jsonObject = response.convertXMLResponse()
                    val autorizCompraResponse: AutorizCompraResponse? = jsonObject?.let {
                        // A reply without "Autoriz" ends as (null, null), so callers must treat a
                        // null pair as an unrecognized reply.
                        val hasAutoriz = it.has("Autoriz")
                        if (hasAutoriz) {
                            val autorizCompra =
                                it.getJSONObject("Autoriz").toString()
                            val instance =
                                Gson().fromJson(autorizCompra, AutorizCompraResponse::class.java)
                            // Guarda a última venda nas preferências quando autorizada
                            instance?.let {
                                if (instance.status == ResponseStatusEnum.SUCCESS.status) {
                                    // The parsed instance is re-serialized, so only the fields
                                    // mapped by AutorizCompraResponse are stored.
                                    appPreferences.put(AppPrefConstants.LAST_SALE, Gson().toJson(instance))
                                }
                            }
                            return@let instance
                        }
                        return@let null
                    }
                    _isLoading.postValue(false)
                    return@withContext Pair(autorizCompraResponse, error)
                } else {
                    // The failure built from the unsuccessful response is captured into error
                    // through the callback and returned with a null response.
                    response.defaultFailure { defaultFailure ->
                        error = defaultFailure
                    }
                    _isLoading.postValue(false)
                    return@withContext Pair(null, error)
                }
            }
            is HttpResult.Error -> {
                // Connection exceptions are turned into a DefaultFailure the same way.
                result.exception.defaultError { defaultFailure ->
                    error = defaultFailure
                }
                _isLoading.postValue(false)
                return@withContext Pair(null, error)
            }
        }
    }

    /**
     * Kept for the reprint: the card number is stored masked as the receipt prints it, and the
     * password is not stored.
     */
    suspend fun save(paymentData: PaymentData) = withContext(Dispatchers.IO + NonCancellable) {
        // NonCancellable keeps this write running even if the caller is cancelled right after the
        // transaction.
        appPreferences.put(AppPrefConstants.LAST_PAYMENT_DATA, Gson().toJson(paymentData.copy(cardNumber = paymentData.cardNumber.formatCardNumber(), password = "")))
    }

    suspend fun save(refundData: RefundData) = withContext(Dispatchers.IO + NonCancellable) {
        // Only the card number is masked here; the other refund fields are stored as given.
        appPreferences.put(AppPrefConstants.LAST_REFUND_DATA, Gson().toJson(refundData.copy(cardNumber = refundData.cardNumber.formatCardNumber())))
    }

    /**
     * Called without an argument, this stores false.
     */
    suspend fun setFlagIsCancel(isCancelTransaction: Boolean = false) = withContext(Dispatchers.IO + NonCancellable) {
        appPreferences.put(AppPrefConstants.LAST_TRANSACTION_IS_CANCEL, isCancelTransaction)
    }
}
