/*
 * Collects the NSU for a refund. onCreate reads the RefundData passed under the "refundData"
 * argument key. Every edit to the text field is written straight into that object. The next button
 * is enabled only while the field is non-empty, and the same object is then handed on to the
 * refund value screen under that key.
 */
package br.com.jalletra.convenio.ui.refund

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import br.com.jalletra.convenio.R
import br.com.jalletra.convenio.data.model.RefundData
import br.com.jalletra.convenio.databinding.FragmentRefundBinding
import br.com.jalletra.convenio.ui.commom.BaseFragment
import br.com.jalletra.convenio.utils.navigateWithAnimations
import br.com.jalletra.convenio.utils.showKeyboard

class NSUFragment : BaseFragment<FragmentRefundBinding>(FragmentRefundBinding::inflate) {

    private var refundData: RefundData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.refundData = arguments?.getParcelable("refundData")
    }

    override fun initUIComponents() {
        binding.editTextRefund.requestFocus()
        showKeyboard()
    }

    override fun subscribeUI() {

    }

    override fun initUIEvents() {

        binding.editTextRefund.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Clearing the field stores an empty string, not null, so nsu is never left null
                // once the user has typed.
                refundData?.nsu = s?.toString() ?: ""
                // For example, "123" gives length 3 and enables the button, while an empty field
                // gives 0 and disables it. If no RefundData was passed, the length falls back to 0
                // and the button stays disabled.
                binding.btnNextStep.isEnabled = (refundData?.nsu?.length ?: 0) > 0
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        binding.btnNextStep.setOnClickListener {
            // The forwarded object already carries the typed NSU, and RefundValueFragment reads it
            // back under the same "refundData" key.
            findNavController().navigateWithAnimations(
                R.id.action_nav_refund_to_refundValueFragment,
                bundleOf("refundData" to refundData)
            )
        }
    }
}
