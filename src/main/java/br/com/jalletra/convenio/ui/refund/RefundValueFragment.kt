/*
 * Takes the refund amount and runs the refund. The RefundData received from the NSU step is filled
 * with an integer amount from a money-masked field. Pressing done or the button copies that object
 * into RefundViewModel and then calls doRefund. Observers on the view model react to the outcome:
 * the loading flag drives the progress loader, a response hides the button and prints the customer
 * receipt, a non-null error message opens TransactionErrorActivity, and a non-null customer
 * voucher navigates to the voucher screen with it.
 */
package br.com.jalletra.convenio.ui.refund

import android.os.Bundle
import android.view.inputmethod.EditorInfo
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import br.com.jalletra.convenio.R
import br.com.jalletra.convenio.data.model.RefundData
import br.com.jalletra.convenio.databinding.FragmentTransactionValueBinding
import br.com.jalletra.convenio.ui.commom.BaseFragment
import br.com.jalletra.convenio.ui.transaction.TransactionErrorActivity
import br.com.jalletra.convenio.utils.gone
import br.com.jalletra.convenio.utils.hideKeyboard
import br.com.jalletra.convenio.utils.moneyMask
import br.com.jalletra.convenio.utils.navigateWithAnimations
import br.com.jalletra.convenio.utils.showKeyboard
import br.com.jalletra.convenio.utils.toIntMoneyFormat
import br.com.jalletra.convenio.view.ProgressLoader
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class RefundValueFragment : BaseFragment<FragmentTransactionValueBinding>(FragmentTransactionValueBinding::inflate) {

    private var refundData: RefundData? = null

    private val refundViewModel by viewModel<RefundViewModel>()

    /**
     * Koin builds the loader lazily on first use, passing the fragment's context as a parameter.
     */
    private val progressLoader: ProgressLoader by inject { parametersOf(context) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.refundData = arguments?.getParcelable("refundData")
    }

    override fun initUIComponents() {
        binding.editTextNumber.requestFocus()
        showKeyboard()
        binding.btnNextStep.text = getString(R.string.estornar)
    }

    override fun subscribeUI() {
        refundViewModel.apply {
            transactionResponse.observe(this@RefundValueFragment) {
                // Hiding the button after a response stops another tap from sending the refund
                // again.
                binding.btnNextStep.gone()
                printSaleCustomerReceipt()
            }
            isLoading().observe(this@RefundValueFragment) {
                progressLoader.setVisibility(it)
            }
            transactionErrorMessage.observe(this@RefundValueFragment) {
                // Null values are skipped, so only a real message opens the error screen.
                if (it != null) {
                    startActivity(
                        TransactionErrorActivity.newIntent(
                            requireContext(),
                            it
                        )
                    )
                }
            }
            voucherCustomer.observe(this@RefundValueFragment) {
                if (it != null) {
                    findNavController().navigateWithAnimations(
                        R.id.action_refundValueFragment_to_voucherCustomerFragment,
                        bundleOf("voucher" to it)
                    )
                }
            }
        }
    }

    override fun initUIEvents() {
        binding.editTextNumber.apply {
            moneyMask {
                // Each masked change overwrites the amount. Null text becomes 0.
                refundData?.amount = it?.toIntMoneyFormat() ?: 0
            }
            this.imeOptions = EditorInfo.IME_ACTION_DONE
            // Pre-fills the field with any amount already held, or with "0" when there is none.
            setText((refundData?.amount ?: 0).toString())
            this.setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Routes the keyboard's done action through the button's click handler, so
                    // both paths hide the keyboard and run the refund in the same way.
                    binding.btnNextStep.performClick()
                    true
                } else false
            }
        }

        binding.btnNextStep.setOnClickListener {
            hideKeyboard()
            // The view model reads refundData during doRefund, so it has to be assigned before
            // that call.
            refundViewModel.refundData = refundData
            refundViewModel.doRefund()
        }
    }
}
