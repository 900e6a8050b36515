/*
 * Turns a picked timestamp into a report request and exposes the results as LiveData.
 * setDateReport moves the date forward a day and formats it. fetchReport then gets the summary
 * lines and draws the sale report into voucherCustomer. Failures reach errorMessage, and the
 * loading and printing flags come straight from the repositories.
 */
package br.com.jalletra.convenio.ui.report

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import br.com.jalletra.convenio.data.model.DefaultFailure
import br.com.jalletra.convenio.data.repo.PrinterRepository
import br.com.jalletra.convenio.data.repo.ReportRepository
import br.com.jalletra.convenio.utils.DATE_FORMAT_DD_MM_YYYY
import br.com.jalletra.convenio.utils.getCalendarInstanceSPTimeZone
import br.com.jalletra.convenio.utils.dateFromTimestamp
import br.com.jalletra.convenio.utils.formatToPattern

import java.util.Calendar

import kotlinx.coroutines.Dispatchers.Default
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.launch

class ReportViewModel(
    private val reportRepository: ReportRepository,
    private val printerRepository: PrinterRepository
) : ViewModel() {

    fun isLoading(): LiveData<Boolean> = reportRepository.isLoading
    fun isPrinting(): LiveData<Boolean> = printerRepository.isPrinting()

    private val _voucherCustomer = MutableLiveData<String>()
    val voucherCustomer: LiveData<String> get() = _voucherCustomer

    private val _error = MutableLiveData<DefaultFailure?>()
    /**
     * Each new failure is mapped to its message on IO, and a null failure or one without a message
     * emits null.
     */
    val errorMessage: LiveData<String?> = _error.switchMap {
        liveData(IO) { emit(it?.message) }
    }

    private fun fetchReport(date: String) {
        viewModelScope.launch(IO) {
            // The report and the error are handled separately, so one response can post both a
            // voucher and an error.
            val (summaryLines, error) = reportRepository.fetchReport(date)
            summaryLines?.let {
                val vouchers = reportRepository.drawSaleReport(it, date)
                // postValue is needed off the main thread, and a null drawing posts nothing, which
                // leaves the previous voucher in place.
                vouchers?.let { voucher -> _voucherCustomer.postValue(voucher) }
            }
            error?.let { _error.postValue(it) }
        }
    }

    fun setDateReport(dateReport: Long) {
        viewModelScope.launch(Default) {
            // The report is requested for the day after the selected timestamp
            val dateSource = getCalendarInstanceSPTimeZone().apply {
                time = dateReport.dateFromTimestamp()
                // Calendar.add carries over month ends, so day 31 becomes day 1 of the next month.
                add(Calendar.DAY_OF_MONTH, 1)
            }.time
            fetchReport(dateSource.formatToPattern(DATE_FORMAT_DD_MM_YYYY))
        }
    }

}
