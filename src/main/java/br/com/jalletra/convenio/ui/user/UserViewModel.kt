/*
 * Queries a card balance for the stored paymentData on the IO dispatcher. On a success code it
 * draws a receipt, prints it and publishes the response. Failures are published as a message
 * through errorMessage.
 */
package br.com.jalletra.convenio.ui.user

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope

import br.com.jalletra.convenio.data.model.DefaultFailure
import br.com.jalletra.convenio.data.model.PaymentData
import br.com.jalletra.convenio.data.repo.PrinterRepository
import br.com.jalletra.convenio.data.repo.ReceiptRepository
import br.com.jalletra.convenio.data.repo.UserRepository
import br.com.jalletra.convenio.data.source.retrofit.response.BalanceResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UserViewModel(
    private val userRepository: UserRepository,
    private val receiptRepository: ReceiptRepository,
    private val printerRepository: PrinterRepository
) : ViewModel() {

    /**
     * Must be set before fetchBalance is called; while it is null, fetchBalance returns without
     * querying.
     */
    var paymentData: PaymentData? = null

    val isLoading = userRepository.isLoading

    private val _error = MutableLiveData<DefaultFailure?>()
    /**
     * Each posted failure is mapped to its message, so a failure without a message yields null.
     */
    val errorMessage = _error.switchMap {
        liveData(Dispatchers.IO) { emit(it?.message) }
    }

    private val _balanceResponse = MutableLiveData<BalanceResponse?>()
    val balanceResponse: LiveData<BalanceResponse?>
        get() = _balanceResponse

    fun fetchBalance() {
        viewModelScope.launch(Dispatchers.IO) {
            val request = paymentData ?: return@launch
            val result = userRepository.fetchBalance(request)

            // The result is a pair of a response and a failure. Each part is checked separately,
            // so if both are set, the failure is posted after the response is handled.
            result.first?.let {
                // An error code of "0" means the balance query succeeded
                if (it.errorCode == "0") {
                    // Printing happens only when a receipt image is drawn; if none is drawn, the
                    // response is still posted.
                    receiptRepository.drawCardBalanceReceipt(it, request)?.let { image ->
                        printerRepository.printFromFile(viewModelScope, image)
                    }
                    _balanceResponse.postValue(result.first)
                } else {
                    _error.postValue(DefaultFailure(it.msg))
                }
            }
            result.second?.let { _error.postValue(it) }
        }
    }
}
