/*
 * Reads a whole-number numberKm value for the payment received under "paymentData" and passes the
 * same object on to the qtdLitros step. Every edit is parsed as soon as it happens and stored on
 * that PaymentData, so the value that goes forward is the last text that parsed. Like the other
 * steps, it keys the argument as "paymentData" both when reading and when sending.
 */
package br.com.jalletra.convenio.ui.transaction.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import br.com.jalletra.convenio.R
import br.com.jalletra.convenio.data.model.PaymentData
import br.com.jalletra.convenio.databinding.FragmentRefundBinding
import br.com.jalletra.convenio.ui.commom.BaseFragment
import br.com.jalletra.convenio.utils.clearNoNumbers
import br.com.jalletra.convenio.utils.navigateWithAnimations
import br.com.jalletra.convenio.utils.showKeyboard

class NumberKmFragment : BaseFragment<FragmentRefundBinding>(FragmentRefundBinding::inflate) {

    /**
     * Filled only from arguments in onCreate; with no argument it stays null and edits are
     * dropped.
     */
    private var paymentData: PaymentData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            paymentData = it.getParcelable("paymentData")
        }
    }

    override fun initUIComponents() {
        binding.editTextRefund.text?.length
        // The button is enabled without any check, so moving on with no reading keeps whatever
        // numberKm the payment already had.
        binding.btnNextStep.isEnabled = true
        binding.editTextRefund.requestFocus()
        showKeyboard()
    }

    override fun initUIEvents() {
        binding.editTextRefund.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Clearing the field, or leaving only spaces, skips the update instead of
                // resetting numberKm.
                if (s.isNullOrBlank()) return
                // Non-digit characters are stripped before parsing, so "12.345" becomes 12345; a text
                // with no digits or too many for a number keeps the stored reading too.
                paymentData?.apply { s.toString().clearNoNumbers().toLongOrNull()?.let { numberKm = it } }
            }
        })

        binding.btnNextStep.setOnClickListener {
            nextStep()
        }
    }

    override fun subscribeUI() {}

    /**
     * The same PaymentData instance, with numberKm possibly updated, is what goes into the bundle.
     */
    private fun nextStep() {
        findNavController().navigateWithAnimations(
            R.id.action_numberKmFragment_to_qtdLitrosFragment,
            bundleOf(Pair("paymentData", paymentData))
        )
    }
}
