/*
 * Runs a card payment screen. It holds the amount and payment data that the UI sets, asks the
 * transaction repository for installments and authorizations, and publishes the results as
 * LiveData. Installments go from calculateInstallments into _installments, then through a
 * switchMap that formats them off the main thread. Both transaction methods post a success to
 * transactionResponse or a failure to _transactionError. The receipt methods read the last posted
 * response, so they do nothing until a successful authorization has been delivered.
 */
package br.com.jalletra.convenio.ui.transaction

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
import br.com.jalletra.convenio.data.repo.TransactionRepository
import br.com.jalletra.convenio.data.source.retrofit.response.AutorizCompraResponse
import br.com.jalletra.convenio.domain.enum_.ResponseStatusEnum
import br.com.jalletra.convenio.domain.params.SaveTransactionOnDatabaseParams
import br.com.jalletra.convenio.domain.usecase.transactions.SaveTransactionOnDatabaseUseCase
import br.com.jalletra.convenio.domain.usecase.transactions.SyncTransactionsUseCase
import br.com.jalletra.convenio.utils.isReImp
import br.com.jalletra.convenio.utils.isValidCardNumberLength
import br.com.jalletra.convenio.utils.isValidPasswordLength
import br.com.jalletra.convenio.utils.parseToBigDecimal
import br.com.jalletra.convenio.utils.toCurrencyFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TransactionViewModel(
    private val transactionRepository: TransactionRepository,
    private val printerRepository: PrinterRepository,
    private val receiptRepository: ReceiptRepository,
    private val saveTransactionOnDatabaseUseCase: SaveTransactionOnDatabaseUseCase,
    private val syncTransactionsUseCase: SyncTransactionsUseCase
) : ViewModel() {
    /**
     * Read by calculateInstallments, so it must be set before that call.
     */
    var amount: Long = 0

    /**
     * While this is null, both validation triggers post false and both transaction methods post
     * nothing.
     */
    var paymentData: PaymentData? = null

    val isLoading = transactionRepository.isLoading

    val isPrinting = printerRepository.isPrinting()

    private val _transactionError = MutableLiveData<DefaultFailure>()

    /**
     * Re-runs for every posted failure and emits its message, which may itself be null.
     */
    val transactionErrorMessage = _transactionError.switchMap { failure ->
        liveData(Dispatchers.IO) {
            emit(failure?.message)
        }
    }

    private val _installments = MutableLiveData<Array<String>>()

    /**
     * Each new installments array replaces the formatted list that observers see.
     */
    val installmentsFormatted = _installments.switchMap { installments ->
        liveData(Dispatchers.IO) {
            emit(formatInstallmentsToShow(installments))
        }
    }

    private val _transactionResponse = MutableLiveData<AutorizCompraResponse>()
    val transactionResponse: LiveData<AutorizCompraResponse> = _transactionResponse

    /**
     * Starts as false, so observers see invalid data until a trigger runs; the password and card
     * number checks share this flag, so it holds the result of the last check that ran.
     */
    private val _isValidTransactionData: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>(false)
    }
    val isValidTransactionData: LiveData<Boolean> = _isValidTransactionData

    private val _voucherCustomer = MutableLiveData<String>()
    val voucherCustomer: LiveData<String> = _voucherCustomer

    fun calculateInstallments() {
        viewModelScope.launch(Dispatchers.IO) {
            val installments = transactionRepository.calculateInstallments(amount)
            _installments.postValue(installments)
        }
    }

    // Builds one "<n>x <value>" entry per installment, numbered from 1
    private suspend fun formatInstallmentsToShow(installments: Array<String>): List<String> =
        withContext(viewModelScope.coroutineContext + Dispatchers.Default) {
            var parcela = 0
            val installmentsList = mutableListOf<String>()
            for (installment in installments) {
                parcela += 1
                var installmentFormated: String = ""
                installmentFormated += "${parcela}x "
                installmentFormated += (installment.parseToBigDecimal()
                    .toCurrencyFormat())
                installmentsList.add(installmentFormated)
            }
            // Returns a read-only copy, so callers cannot change the list built above.
            installmentsList.toList()
        }

    fun triggerIsValidPassword() {
        viewModelScope.launch(Dispatchers.IO) {
            // A missing paymentData or a missing password both count as invalid.
            _isValidTransactionData.postValue(
                paymentData?.password?.let { it.isValidPasswordLength() } ?: false)
        }
    }

    /**
     * Posts the card number length check to the same flag that triggerIsValidPassword uses.
     */
    fun triggerIsValidCardNumber() {
        viewModelScope.launch(Dispatchers.IO) {
            _isValidTransactionData.postValue(
                paymentData?.cardNumber?.let { it.isValidCardNumberLength() } ?: false)
        }
    }

    fun doTransaction() {
        viewModelScope.launch(Dispatchers.IO) {
            // Without paymentData the call does nothing, and neither response nor error changes.
            paymentData?.let { paymentData ->

                val transactionResponse = transactionRepository.doTransaction(paymentData)

                // The pair carries an authorization response in first and a failure in second;
                // each is checked on its own, so a pair holding both posts to both LiveData; a
                // status other than those listed below posts nothing.
                transactionResponse.first?.let {
                    when (it.status) {
                        ResponseStatusEnum.SUCCESS.status -> {
                            // Payment data is stored and the cancel flag cleared before the
                            // response is published.
                            transactionRepository.save(paymentData)
                            transactionRepository.setFlagIsCancel(false)
                            _transactionResponse.postValue(transactionResponse.first)
                        }
                        ResponseStatusEnum.ERROR.status, ResponseStatusEnum.FAILURE.status ->
                            _transactionError.postValue(DefaultFailure(message = it.msg))
                    }
                }

                transactionResponse.second?.let {
                    _transactionError.postValue(it)
                }
            }
        }

    }

    /**
     * Follows the same success and error handling as doTransaction, plus a database save and a
     * sync on success.
     */
    fun doTransactionFrota() {
        viewModelScope.launch(Dispatchers.IO) {
            paymentData?.let { paymentData ->

                val transactionResponse = transactionRepository.doTransactionFrota(paymentData)

                transactionResponse.first?.let { transaction ->
                    when (transaction.status) {
                        ResponseStatusEnum.SUCCESS.status -> {

                            // A reprint still updates the repository and triggers a sync, but is
                            // not saved to the database again.
                            if(!isReImp(transaction)){
                                saveTransactionOnDatabaseUseCase.execute(SaveTransactionOnDatabaseParams(transaction, paymentData))
                            }

                            transactionRepository.save(paymentData)
                            transactionRepository.setFlagIsCancel(false)
                            _transactionResponse.postValue(transactionResponse.first)

                            // Runs after the response is posted, so observers may already be
                            // reacting while the sync is in progress.
                            syncTransactionsUseCase.execute(Unit)
                        }
                        ResponseStatusEnum.ERROR.status, ResponseStatusEnum.FAILURE.status ->
                            _transactionError.postValue(DefaultFailure(message = transaction.msg))
                        else -> {}
                    }
                }

                transactionResponse.second?.let {
                    _transactionError.postValue(it)
                }
            }
        }
    }

    fun printSaleCustomerReceipt() {
        // Launched without a dispatcher, so viewModelScope's main dispatcher reads value directly;
        // it is null until a successful response has been delivered.
        viewModelScope.launch {
            _transactionResponse.value?.let {
                // A null drawing result means nothing is printed.
                val content = receiptRepository.drawSaleCustomerReceipt(it, paymentData)
                content?.let { content ->
                    printerRepository.printFromFile(viewModelScope, content)
                }
            }
        }
    }

    /**
     * Builds the same customer receipt as printSaleCustomerReceipt but posts its text to
     * voucherCustomer instead of printing it.
     */
    fun voucherSaleCustomerReceipt() {
        viewModelScope.launch {
            _transactionResponse.value?.let {
                val content = receiptRepository.drawSaleCustomerReceipt(it, paymentData)
                content?.let { content ->
                    _voucherCustomer.postValue(content)
                }
            }
        }
    }

    /**
     * Same flow as printSaleCustomerReceipt, but with the merchant layout.
     */
    fun printSaleMerchantReceipt() {
        viewModelScope.launch {
            _transactionResponse.value?.let {
                val content = receiptRepository.drawSaleMerchantReceipt(it, paymentData)
                content?.let { content ->
                    printerRepository.printFromFile(viewModelScope, content)
                }
            }
        }
    }
}
