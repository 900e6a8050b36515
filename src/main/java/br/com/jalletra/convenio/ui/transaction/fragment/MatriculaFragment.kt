/*
 * Collects the matricula for the payment received under "paymentData" and sends that same object
 * on to the fuel-type step. Each non-blank edit is written straight into the PaymentData, so
 * nothing is copied when the button is pressed. The button is enabled at once, so the step can be
 * passed with no matricula entered.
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
import br.com.jalletra.convenio.utils.navigateWithAnimations
import br.com.jalletra.convenio.utils.showKeyboard

class MatriculaFragment : BaseFragment<FragmentRefundBinding>(FragmentRefundBinding::inflate) {

    private var paymentData: PaymentData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            paymentData = it.getParcelable("paymentData")
        }
    }

    override fun initUIComponents() {
        // Clearing the field each time the view is set up only empties the text; a matricula
        // already stored on paymentData stays.
        binding.editTextRefund.text.clear()
        binding.btnNextStep.isEnabled = true
        binding.editTextRefund.requestFocus()
        showKeyboard()
    }

    override fun initUIEvents() {
        binding.editTextRefund.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Blank text returns early, so deleting everything leaves the last non-blank value
                // in matricula instead of emptying it.
                if (s.isNullOrBlank()) return
                paymentData?.apply { matricula = s.toString() }
            }
        })

        binding.btnNextStep.setOnClickListener {
            nextStep()
        }
    }

    override fun subscribeUI() {}

    /**
     * If no argument arrived, paymentData is null and the bundle carries null under "paymentData".
     */
    private fun nextStep() {
        findNavController().navigateWithAnimations(
            R.id.action_matriculaFragment_to_typeFuelFragment,
            bundleOf(Pair("paymentData", paymentData))
        )
    }
}
