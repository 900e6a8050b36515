/*
 * Collects qtdLitros through a masked input and forwards the payment to the matricula step. So the
 * chain runs from numberKm to qtdLitros to matricula to fuel type, and each step reads and writes
 * the single "paymentData" argument.
 */
package br.com.jalletra.convenio.ui.transaction.fragment

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import br.com.jalletra.convenio.R
import br.com.jalletra.convenio.data.model.PaymentData
import br.com.jalletra.convenio.databinding.FragmentRefundBinding
import br.com.jalletra.convenio.ui.commom.BaseFragment
import br.com.jalletra.convenio.utils.doubleMask
import br.com.jalletra.convenio.utils.navigateWithAnimations
import br.com.jalletra.convenio.utils.showKeyboard
import br.com.jalletra.convenio.utils.toIntMoneyFormat

class QtdLitrosFragment : BaseFragment<FragmentRefundBinding>(FragmentRefundBinding::inflate) {

    private var paymentData: PaymentData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            paymentData = it.getParcelable("paymentData")
        }
    }

    override fun initUIComponents() {
        binding.btnNextStep.isEnabled = true
        binding.editTextRefund.requestFocus()
        showKeyboard()
    }

    override fun initUIEvents() {
        // The value comes from the doubleMask callback, not from a TextWatcher here. A blank text
        // keeps the previous qtdLitros.
        binding.editTextRefund.doubleMask { text ->
            if (text.isNullOrBlank()) return@doubleMask
            paymentData?.apply { qtdLitros = text.toIntMoneyFormat() }
        }
        binding.btnNextStep.setOnClickListener {
            nextStep()
        }
    }

    override fun subscribeUI() {}

    /**
     * If no edit was made, qtdLitros goes forward unchanged from the argument.
     */
    private fun nextStep() {
        findNavController().navigateWithAnimations(
            R.id.action_qtdLitrosFragment_to_matriculaFragment,
            bundleOf(Pair("paymentData", paymentData))
        )
    }
}
