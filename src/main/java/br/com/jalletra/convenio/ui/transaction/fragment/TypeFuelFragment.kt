/*
 * Lets the user choose one fuel type from six checkable options and stores its label in typeFuel
 * of the PaymentData read from the "paymentData" argument. When an option becomes checked, its
 * listener clears the other five and writes its own label, which keeps the choice exclusive. The
 * Next button checks the views through isFuelTypeChecked. Only if one is checked does it navigate
 * to the password step with paymentData in the bundle.
 */
package br.com.jalletra.convenio.ui.transaction.fragment

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import br.com.jalletra.convenio.R
import br.com.jalletra.convenio.data.model.PaymentData
import br.com.jalletra.convenio.databinding.FragmentTypeFuelBinding
import br.com.jalletra.convenio.ui.commom.BaseFragment
import br.com.jalletra.convenio.utils.hideKeyboard
import br.com.jalletra.convenio.utils.navigateWithAnimations
import br.com.jalletra.convenio.utils.toast

class TypeFuelFragment :
    BaseFragment<FragmentTypeFuelBinding>(FragmentTypeFuelBinding::inflate) {

    private var paymentData: PaymentData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the arguments or the key are missing, paymentData stays null. The listeners then
        // record nothing, yet navigation still goes ahead with a null bundle value.
        paymentData = arguments?.getParcelable("paymentData")
    }

    override fun initUIComponents() {
        hideKeyboard()
    }

    override fun initUIEvents() = with(binding) {
        // The isChecked guard matters: clearing the other options fires their listeners with
        // false, and those return without acting, so typeFuel is not overwritten. Unchecking an
        // option leaves typeFuel holding its last label.
        checkOptionGasComun.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                checkOptionAditivada.isChecked = false
                checkOptionEtanol.isChecked = false
                checkOptionDiesel.isChecked = false
                checkOptionGNV.isChecked = false
                checkOptionDS10.isChecked = false
                paymentData?.typeFuel = "gasolina comun"
            }
        }

        checkOptionAditivada.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                checkOptionGasComun.isChecked = false
                checkOptionEtanol.isChecked = false
                checkOptionDiesel.isChecked = false
                checkOptionGNV.isChecked = false
                checkOptionDS10.isChecked = false
                // Example: with Comun checked, checking this option clears Comun, whose listener
                // ignores the false, and typeFuel changes from "gasolina comun" to "gasolina
                // aditivada".
                paymentData?.typeFuel = "gasolina aditivada"
            }
        }
        checkOptionEtanol.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                checkOptionAditivada.isChecked = false
                checkOptionGasComun.isChecked = false
                checkOptionDiesel.isChecked = false
                checkOptionGNV.isChecked = false
                checkOptionDS10.isChecked = false
                paymentData?.typeFuel = "etanol"
            }
        }
        checkOptionDiesel.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                checkOptionAditivada.isChecked = false
                checkOptionEtanol.isChecked = false
                checkOptionGasComun.isChecked = false
                checkOptionGNV.isChecked = false
                checkOptionDS10.isChecked = false
                paymentData?.typeFuel = "diesel"
            }
        }
        checkOptionGNV.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                checkOptionAditivada.isChecked = false
                checkOptionEtanol.isChecked = false
                checkOptionDiesel.isChecked = false
                checkOptionGasComun.isChecked = false
                checkOptionDS10.isChecked = false
                paymentData?.typeFuel = "GNV (Gás Natural)"
            }
        }
        checkOptionDS10.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                checkOptionAditivada.isChecked = false
                checkOptionEtanol.isChecked = false
                checkOptionDiesel.isChecked = false
                checkOptionGasComun.isChecked = false
                checkOptionGNV.isChecked = false
                paymentData?.typeFuel = "Diesel S10"
            }
        }

        btnNextStep.setOnClickListener {
            val hasFuelType = isFuelTypeChecked()
            // The two branches are complementary, so exactly one runs per click.
            when {
                hasFuelType -> nextStep()
                !hasFuelType -> toast("Selecione o tipo de combustível!")
            }
        }
    }

    /**
     * Validation reads the checkbox states, not typeFuel, so a box unchecked after a selection
     * blocks navigation even though typeFuel still holds a label.
     */
    fun isFuelTypeChecked(): Boolean {
        return binding.checkOptionAditivada.isChecked ||
                binding.checkOptionGasComun.isChecked ||
                binding.checkOptionEtanol.isChecked ||
                binding.checkOptionDiesel.isChecked ||
                binding.checkOptionGNV.isChecked ||
                binding.checkOptionDS10.isChecked
    }

    private fun nextStep() {
        // This is the only destination; the chosen label reaches the next screen inside
        // paymentData under the same "paymentData" key.
        findNavController().navigateWithAnimations(
            R.id.action_typeFuelFragment_to_transactionPasswordFragment,
            bundleOf("paymentData" to paymentData)
        )
    }

    override fun subscribeUI() {}
}
