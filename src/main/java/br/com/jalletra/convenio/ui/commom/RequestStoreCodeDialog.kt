/*
 * Builds an alert dialog around an inflated layout holding one text field. Pressing save closes
 * the dialog, stores the field's text through the injected SettingsRepository inside the given
 * coroutine scope, and then calls back.
 */
package br.com.jalletra.convenio.ui.commom

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import br.com.jalletra.convenio.R
import br.com.jalletra.convenio.data.repo.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Asks for the store code and saves it; group may be null, it only gives layout params.
 */
class RequestStoreCodeDialog(
    private val group: ViewGroup?,
    private val context: Context,
    private val scope: CoroutineScope
) : KoinComponent {

    /**
     * Injected lazily by Koin, when the save button first uses it.
     */
    private val settingsRepository: SettingsRepository by inject()

    fun show(isCancelable: Boolean = true, onStoreCodeSaved: () -> Unit = {}) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_request_store_code, group, false)
        // Read when save is pressed, so it carries what was typed by then; an empty field is saved
        // as an empty string, and a layout without this id saves null.
        val edtStoreCode = view.findViewById<EditText>(R.id.edt_store_code)

        AlertDialog.Builder(context, R.style.AppThemeDialog)
            .setTitle(R.string.store_code_title)
            .setView(view)
            .setCancelable(isCancelable)
            .setPositiveButton(R.string.save) { dialog, _ ->
                dialog.dismiss()
                // The callback runs once the code is stored.
                scope.launch {
                    settingsRepository.saveStoreCode(edtStoreCode?.text?.toString())
                    // Not reached if saveStoreCode throws or the scope is cancelled first.
                    onStoreCodeSaved()
                }
            }
            .create()
            .show()
    }
}
