/*
 * Reprints the last sale's receipts by reading them from ReceiptRepository. The customer receipt
 * is posted to voucherCustomer for observers, while the merchant receipt is stored in filePath and
 * sent to PrinterRepository. If either receipt is absent, an error text is posted to reprintError.
 */
package br.com.jalletra.convenio.ui.printer

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import br.com.jalletra.convenio.data.repo.PrinterRepository
import br.com.jalletra.convenio.data.repo.ReceiptRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PrinterViewModel(
    private val printerRepository: PrinterRepository,
    private val receiptRepository: ReceiptRepository
) : ViewModel() {

    private val _reprintError by lazy { MutableLiveData<String>() }
    val reprintError: LiveData<String> = _reprintError

    private val _voucherCustomer = MutableLiveData<String>()
    val voucherCustomer: LiveData<String> = _voucherCustomer

    /**
     * Starts empty and is set only by reprintMerchant, immediately before printFromFile reads it.
     */
    var filePath: String = ""

    /**
     * The customer receipt is not printed here; its text is handed to observers of
     * voucherCustomer.
     */
    fun reprintCustomer() {
        viewModelScope.launch {
            val customerReceipt = receiptRepository.drawLastSaleCustomerReceipt()

            if (customerReceipt != null) {
                _voucherCustomer.postValue(customerReceipt)
            } else {
                _reprintError.postValue("Nenhum comprovante encontrado")
            }
        }
    }

    fun reprintMerchant() {
        viewModelScope.launch {
            val merchantReceipt = receiptRepository.drawLastSaleMerchantReceipt()
            if (merchantReceipt != null) {
                filePath = merchantReceipt
                printFromFile()
            } else {
                _reprintError.postValue("Nenhum comprovante encontrado")
            }
        }
    }

    /**
     * Launches on the Default dispatcher and passes viewModelScope together with the current
     * filePath to the printer repository.
     */
    private fun printFromFile() {
        viewModelScope.launch(Dispatchers.Default) {
            printerRepository.printFromFile(viewModelScope, filePath)
        }
    }
}
