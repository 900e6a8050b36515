/*
 * Shows the stored store code and lets the user change it through a dialog. The view model's
 * storeCode is observed into the text field. initUIEvents asks for the current code once, and
 * after the dialog's completion callback it asks again so the field refreshes, then hides the
 * keyboard.
 */
package br.com.jalletra.convenio.ui.settings

import androidx.lifecycle.lifecycleScope

import br.com.jalletra.convenio.databinding.FragmentSettingsBinding
import br.com.jalletra.convenio.ui.commom.BaseFragment
import br.com.jalletra.convenio.ui.commom.RequestStoreCodeDialog
import br.com.jalletra.convenio.utils.hideKeyboard

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class SettingsFragment : BaseFragment<FragmentSettingsBinding>(FragmentSettingsBinding::inflate) {

    private val settingsViewModel by viewModel<SettingsViewModel>()
    /**
     * Koin builds the dialog lazily on first use, passing null, the context and this fragment's
     * lifecycle scope.
     */
    private val requestAuthDialog: RequestStoreCodeDialog by inject { parametersOf(null, context, lifecycleScope) }

    override fun initUIComponents() {
    }

    override fun subscribeUI() {
        settingsViewModel.storeCode.observe(this) { binding.txtStoreCode.setText(it) }
    }

    override fun initUIEvents() {
        settingsViewModel.postStoreCode()
        binding.imgEditStoreCode.setOnClickListener {
            requestAuthDialog.show {
                settingsViewModel.postStoreCode()
                hideKeyboard()
            }
        }
    }
}
