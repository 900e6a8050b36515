package br.com.jalletra.convenio.ui.commom

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

abstract class BaseViewModel : ViewModel() {

    /**
     * Runs the block on the IO dispatcher in viewModelScope; a failure is printed, not thrown.
     */
    protected fun doAsyncWork(block: suspend CoroutineScope.() -> Unit): Job =
        viewModelScope.launch(Dispatchers.IO) {
            // A caught failure still completes the Job normally, so the Job cannot tell failure
            // from success.
            try {
                block()
            } catch (e: Exception) {
                // Only Exception is caught, so an Error still reaches the scope.
                e.printStackTrace()
            }
        }
}
