/*
 * Captures a card number, keeps it in a fragment-scoped TransactionViewModel and routes on to the
 * next screen based on the home menu type. The view model is reset when the UI initialises, then
 * each masked edit updates the card preview and the stored number and re-runs validation. The Next
 * button's enabled state follows the validation result, and a click hands the number to the chosen
 * destination as a new argument object.
 */
package br.com.jalletra.convenio.ui.commom

import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import br.com.jalletra.convenio.R
import br.com.jalletra.convenio.data.model.PaymentData
import br.com.jalletra.convenio.data.model.RefundData
import br.com.jalletra.convenio.databinding.FragmentInputCardNumberBinding
import br.com.jalletra.convenio.domain.enum_.MenuHomeTypeEnum
import br.com.jalletra.convenio.ui.transaction.TransactionViewModel
import br.com.jalletra.convenio.utils.cardNumberMask
import br.com.jalletra.convenio.utils.clearNoNumbers
import br.com.jalletra.convenio.utils.navigateWithAnimations
import br.com.jalletra.convenio.utils.showKeyboard
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class InputCardNumberFragment : BaseFragment<FragmentInputCardNumberBinding>(FragmentInputCardNumberBinding::inflate) {

    /**
     * Koin's viewModel() scopes this to the fragment, while sharedViewModel() is scoped to the
     * activity, so the menu type set on an earlier screen can be read here.
     */
    private val transactionViewModel: TransactionViewModel by viewModel()
    private val sharedViewModel: SharedViewModel by sharedViewModel()

    override fun initUIComponents() {
        // The mask callback writes through a safe call, so without a fresh PaymentData here the
        // typed digits would be dropped.
        transactionViewModel.paymentData = PaymentData()
        binding.edtInputCardNumber.requestFocus()
        showKeyboard()
    }

    override fun initUIEvents() {

        binding.edtInputCardNumber.cardNumberMask {
            // A null mask value is treated as empty so the card preview is cleared.
            val cardNumber = it ?: ""
            binding.card.setCardNumber(cardNumber)
            transactionViewModel.paymentData?.cardNumber = cardNumber.clearNoNumbers()
            transactionViewModel.triggerIsValidCardNumber()
        }

        binding.btnNextStep.setOnClickListener {
            // Uses the cleaned number stored by the mask callback, not the raw masked text.
            nextStep(transactionViewModel.paymentData?.cardNumber ?: "")
        }
    }

    override fun subscribeUI() {
        transactionViewModel.isValidTransactionData.observe(this) {
            binding.btnNextStep.isEnabled = it
        }
    }

    private fun nextStep(cardNumber: String) {
        // SALE and FROTA share the value-entry destination and the "paymentData" argument. VOID
        // sends RefundData under "refundData", and BALANCE goes to the password screen.
        when (sharedViewModel.menuType) {
            MenuHomeTypeEnum.SALE -> findNavController().navigateWithAnimations(
                R.id.action_inputCardNumberFragment_to_transactionValueFragment,
                bundleOf("paymentData" to PaymentData(cardNumber))
            )
            MenuHomeTypeEnum.VOID -> findNavController().navigateWithAnimations(
                R.id.action_inputCardNumberFragment_to_nav_refund,
                bundleOf("refundData" to RefundData(cardNumber = cardNumber))
            )
            MenuHomeTypeEnum.REPRINT -> TODO()
            MenuHomeTypeEnum.BALANCE -> findNavController().navigateWithAnimations(
                R.id.action_inputCardNumberFragment_to_transactionPasswordFragment,
                bundleOf("paymentData" to PaymentData(cardNumber))
            )
            MenuHomeTypeEnum.REPORT -> TODO()
            MenuHomeTypeEnum.FROTA -> findNavController().navigateWithAnimations(
                R.id.action_inputCardNumberFragment_to_transactionValueFragment,
                bundleOf("paymentData" to PaymentData(cardNumber))
            )
            else -> {}
        }
    }


}
