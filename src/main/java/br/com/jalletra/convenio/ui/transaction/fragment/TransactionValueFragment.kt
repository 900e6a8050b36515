/*
 * Collects a transaction amount through a masked number field and routes the flow onward. The mask
 * callback writes the parsed amount into the PaymentData read from the "paymentData" argument.
 * Both the Next button and the keyboard's Next action run nextStep. nextStep rejects amounts below
 * 1 and picks a destination from the shared menu type, passing paymentData along in a bundle under
 * the same key.
 */
package br.com.jalletra.convenio.ui.transaction.fragment

import android.os.Bundle
import android.view.inputmethod.EditorInfo
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import br.com.jalletra.convenio.R
import br.com.jalletra.convenio.data.model.PaymentData
import br.com.jalletra.convenio.databinding.FragmentTransactionValueBinding
import br.com.jalletra.convenio.domain.enum_.MenuHomeTypeEnum
import br.com.jalletra.convenio.ui.commom.BaseFragment
import br.com.jalletra.convenio.ui.commom.SharedViewModel
import br.com.jalletra.convenio.utils.hasIntallment
import br.com.jalletra.convenio.utils.moneyMask
import br.com.jalletra.convenio.utils.navigateWithAnimations
import br.com.jalletra.convenio.utils.showKeyboard
import br.com.jalletra.convenio.utils.toIntMoneyFormat
import br.com.jalletra.convenio.utils.toast
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class TransactionValueFragment :
    BaseFragment<FragmentTransactionValueBinding>(FragmentTransactionValueBinding::inflate) {

    /**
     * Koin's sharedViewModel scopes this to the host activity, so a menuType chosen on an earlier
     * screen can be read here.
     */
    private val sharedViewModel: SharedViewModel by sharedViewModel()

    private var paymentData: PaymentData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        paymentData = arguments?.getParcelable("paymentData")
    }

    override fun initUIComponents() {
        binding.editTextNumber.requestFocus()
        showKeyboard()
    }

    override fun initUIEvents() = with(binding) {
        // If paymentData is null the assignment is skipped, so nextStep later sees 0 and shows the
        // invalid-value toast; a null masked value stores 0.
        editTextNumber.moneyMask { paymentData?.amount = it?.toIntMoneyFormat() ?: 0L }
        editTextNumber.setText(paymentData?.amount?.toString() ?: "0")

        editTextNumber.setOnEditorActionListener { _, actionId, _ ->
            return@setOnEditorActionListener when (actionId) {
                // Only IME_ACTION_NEXT is consumed, and it reuses the button's validation through
                // performClick; other actions return false and keep their default handling.
                EditorInfo.IME_ACTION_NEXT -> {
                    binding.btnNextStep.performClick()
                    true
                }
                else -> false
            }
        }
        btnNextStep.setOnClickListener { nextStep() }
    }

    private fun nextStep() {
        val amount = paymentData?.amount ?: 0L
        // Example: an amount of 0, or a missing one, shows the toast, while 1 or more continues;
        // the installment-or-password destination is used only for SALE.
        if (amount >= 1) {
            val id = if (amount.hasIntallment()) {
                R.id.action_transactionValueFragment_to_installmentFragment
            } else R.id.action_transactionValueFragment_to_transactionPasswordFragment

            when (sharedViewModel.menuType) {
                MenuHomeTypeEnum.SALE -> findNavController().navigateWithAnimations(
                    id,
                    bundleOf("paymentData" to paymentData)
                )
                // FROTA always goes to the km screen and ignores the installment check; any other
                // menu type does nothing and shows no toast.
                MenuHomeTypeEnum.FROTA -> findNavController().navigateWithAnimations(
                    R.id.action_transactionValueFragment_to_numberKmFragment,
                    bundleOf("paymentData" to paymentData)
                )
                else -> {}
            }
        } else {
            toast(R.string.error_invalid_value_info)
        }
    }

    override fun subscribeUI() {}
}
