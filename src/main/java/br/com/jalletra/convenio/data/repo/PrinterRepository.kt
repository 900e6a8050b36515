package br.com.jalletra.convenio.data.repo

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import br.com.jalletra.convenio.data.source.pref.AppPreferences
import br.com.jalletra.convenio.utils.addBitmap
import br.com.jalletra.convenio.utils.toBitmap
import com.alnolix.lar.apos.DeviceHelper
import com.usdk.apiservice.aidl.printer.OnPrintListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PrinterRepository(private val context: Context, private val appPreferences: AppPreferences) {

    /**
     * Holds no value until the first job, so observers see nothing before then.
     */
    private val _isPrinting = MutableLiveData<Boolean>()

    /**
     * True from the moment a job is sent until the printer reports its end or an error.
     */
    fun isPrinting(): LiveData<Boolean> = _isPrinting

    /**
     * Prints the image at filePath on the terminal printer; the job runs in the given scope, so it
     * is cancelled with it.
     */
    fun printFromFile(scope: CoroutineScope, filePath: String) {
        // IO dispatcher, because decoding the file and the printer calls may block.
        scope.launch(Dispatchers.IO) {
            _isPrinting.postValue(true)
            try {
                val printer = DeviceHelper.me().getPrinter()
                printer.addBitmap(filePath.toBitmap())
                printer.feedLine(3)
                // startPrint returns before printing ends; only these callbacks clear the flag,
                // and they may run on another thread, hence postValue.
                printer.startPrint(object : OnPrintListener.Stub() {
                    override fun onFinish() {
                        _isPrinting.postValue(false)
                    }

                    override fun onError(error: Int) {
                        _isPrinting.postValue(false)
                    }
                })
            } catch (e: Exception) {
                // A failure before the listener is registered clears the flag here, or it would
                // stay true.
                _isPrinting.postValue(false)
            }
        }
    }
}
