/*
 * Listens for a card on the pin pad and reports either the card's track data or an error message
 * through LiveData. initPinpadListener opens the device and starts a check event, passing this
 * ViewModel as the callbacks and checkEventHandler as the handler. When the event completes, the
 * handler closes the device. It then posts track 1 to tracks, or posts to errorMessage and calls
 * initPinpadListener again, so listening repeats until a card is read.
 */
package br.com.jalletra.convenio.ui.pinpad

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import br.com.jalletra.convenio.utils.PinPadManager

import com.alnolix.lar.bc.PinpadCallbacks
import com.alnolix.lar.bc.PinpadOutputHandler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PinpadViewModel(private val pinpadManager: PinPadManager) : ViewModel(), PinpadCallbacks {

    private val _errorMessage = MutableLiveData<String>()
    val errorMessage: LiveData<String> = _errorMessage

    private val _tracks = MutableLiveData<PinPadManager.TrackData>()
    val tracks: LiveData<PinPadManager.TrackData> = _tracks

    /**
     * Runs on the Default dispatcher and closes the pin pad before looking at the result, so every
     * retry path depends on initPinpadListener reopening it.
     */
    private val checkEventHandler = PinpadOutputHandler { pinpadOutput ->
        viewModelScope.launch(Dispatchers.Default) {
            pinpadManager.close()
            if (pinpadOutput.resultCode == 0) {
                val output = pinpadOutput.output
                // Only a zero resultCode whose output starts with '1' yields track data; any other
                // first character restarts listening with a prompt.
                if (output[0] == '1') {
                    _tracks.postValue(pinpadManager.extractTrack(output, 1))
                } else {
                    initPinpadListener()
                    _errorMessage.postValue("Passe o cartão ou digite")
                }
            } else {
                initPinpadListener()
                _errorMessage.postValue("Erro na leitura ${pinpadOutput.resultCode} - Tente Novamente")
            }
        }
    }

    /**
     * Each call opens the device and starts a new check event; a null or nonzero status is shown
     * as, for example, "Erro null" or "Erro 5".
     */
    fun initPinpadListener() {
        viewModelScope.launch(Dispatchers.Default) {
            pinpadManager.open()
            val initPinpadStatus = pinpadManager.checkEvent(
                "0110",
                this@PinpadViewModel,
                checkEventHandler
            )
            if (initPinpadStatus == null || initPinpadStatus != 0) {
                _errorMessage.postValue("Erro $initPinpadStatus")
            }
        }
    }

    fun closePinpad() {
        viewModelScope.launch {
            pinpadManager.close()
        }
    }

    override fun onAbort() {
    }

    override fun onCleared() {
        closePinpad()
        super.onCleared()
    }


    /**
     * Message and PIN-entry requests are answered with 0 and display nothing.
     */
    override fun onShowMessage(id: Int, message: String?): Int {
        return 0
    }

    override fun onShowMenu(
        id: Int,
        title: String?,
        options: Array<String>,
        result: PinpadCallbacks.MenuResult
    ) {
    }

    override fun onShowPinEntry(pan: String?, timeout: Long, maxLength: Int): Int {
        return 0
    }
}
