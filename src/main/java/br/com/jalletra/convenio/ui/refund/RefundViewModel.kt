/*
 * Runs a refund for the stored refundData and feeds the results to the UI through LiveData.
 * doRefund calls the transaction repository on the IO dispatcher. On success it saves the data,
 * sets the cancel flag and publishes the response. Otherwise it publishes a failure. Both print
 * methods read that published response and do nothing until it exists: the customer receipt goes
 * to voucherCustomer for display, while the merchant receipt goes straight to the printer.
 */
package br.com.jalletra.convenio.ui.refund

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope

import br.com.jalletra.convenio.data.model.DefaultFailure
import br.com.jalletra.convenio.data.model.RefundData
import br.com.jalletra.convenio.data.repo.PrinterRepository
import br.com.jalletra.convenio.data.repo.ReceiptRepository
import br.com.jalletra.convenio.data.repo.TransactionRepository
import br.com.jalletra.convenio.data.source.retrofit.response.AutorizCompraResponse
import br.com.jalletra.convenio.domain.enum_.ResponseStatusEnum

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RefundViewModel(
    private val transactionRepository: TransactionRepository,
    private val receiptRepository: ReceiptRepository,
    private val printerRepository: PrinterRepository
) : ViewModel() {

    /* Initial data */
    var refundData: RefundData? = null

    /* Transaction data */
    fun isLoading(): LiveData<Boolean> = transactionRepository.isLoading

    private val _transactionError = MutableLiveData<DefaultFailure>()
    /**
     * Each posted failure starts a new liveData block, so observers get the latest failure's
     * message, which may be null.
     */
    val transactionErrorMessage: LiveData<String?> = _transactionError.switchMap {
        liveData(Dispatchers.IO) { emit(it?.message) }
    }

    /* Voucher data */
    private val _voucherCustomer = MutableLiveData<String>()
    val voucherCustomer: LiveData<String> get() = _voucherCustomer
    private val _transactionResponse = MutableLiveData<AutorizCompraResponse>()
    val transactionResponse: LiveData<AutorizCompraResponse> get() = _transactionResponse


    fun doRefund() {
        viewModelScope.launch(Dispatchers.IO) {
            // With refundData still null, nothing runs and no error is posted.
            refundData?.let { data ->
                val (response, failure) = transactionRepository.doRefund(data)

                response?.let { res ->
                    when (res.status) {
                        // The response is posted only after save and setFlagIsCancel have
                        // returned.
                        ResponseStatusEnum.SUCCESS.status -> {
                            transactionRepository.save(data)
                            transactionRepository.setFlagIsCancel(true)

                            // postValue is needed because this runs off the main thread, where
                            // setting value directly would throw.
                            _transactionResponse.postValue(response)
                        }
                        // A status matching none of these branches posts nothing, so the UI gets
                        // neither a response nor an error.
                        ResponseStatusEnum.FAILURE.status, ResponseStatusEnum.ERROR.status -> {
                            _transactionError.postValue(DefaultFailure(res.msg))
                        }
                    }
                }

                // This runs independently of the response branch, so a pair holding both values
                // posts both.
                failure?.let {
                    _transactionError.postValue(it)
                }
            }
        }
    }

    fun printSaleCustomerReceipt() {
        viewModelScope.launch {
            // postValue delivers asynchronously, so calling this right after doRefund may still
            // find null and skip printing.
            _transactionResponse.value?.let {
                val receipt = receiptRepository.drawSaleCancelCustomerReceipt(it , refundData)

                receipt?.let {
                    _voucherCustomer.postValue(receipt)
                }
            }
        }
    }

    fun printSaleMerchantReceipt() {
        viewModelScope.launch {
            _transactionResponse.value?.let {
                val receipt =
                    receiptRepository.drawSaleCancelMerchantReceipt(it, refundData)

                receipt?.let {
                    printerRepository.printFromFile(viewModelScope, it)
                }
            }
        }
    }
}
