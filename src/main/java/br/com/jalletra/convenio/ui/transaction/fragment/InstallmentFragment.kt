/*
 * Lets the user choose how many installments a payment is split into, then sends that payment on
 * to the password step. The PaymentData comes in through the "paymentData" argument, and its
 * amount is copied into the view model. That view model publishes the formatted installment list,
 * which fills the adapter. Tapping a row writes the chosen count back into the same PaymentData
 * object before it is bundled for navigation.
 */
package br.com.jalletra.convenio.ui.transaction.fragment

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import br.com.jalletra.convenio.R
import br.com.jalletra.convenio.data.model.PaymentData
import br.com.jalletra.convenio.databinding.FragmentHomeBinding
import br.com.jalletra.convenio.ui.commom.BaseFragment
import br.com.jalletra.convenio.ui.transaction.TransactionViewModel
import br.com.jalletra.convenio.ui.transaction.adapter.InstallmentAdapter
import br.com.jalletra.convenio.utils.hideKeyboard
import br.com.jalletra.convenio.utils.navigateWithAnimations
import org.koin.androidx.viewmodel.ext.android.viewModel

class InstallmentFragment : BaseFragment<FragmentHomeBinding>(FragmentHomeBinding::inflate) {

    private val transactionViewModel: TransactionViewModel by viewModel()
    /**
     * Stays null when no argument arrived; then the tap handler skips the assignment and the
     * amount falls back to 0L.
     */
    var paymentData: PaymentData? = null

    private val adapter: InstallmentAdapter by lazy {
        // Positions are zero-based, so tapping the first row (position 0) records 1 installment
        // and the fourth row records 4.
        InstallmentAdapter { position ->
            paymentData?.installment = position + 1
            findNavController().navigateWithAnimations(
                R.id.action_installmentFragment_to_transactionPasswordFragment,
                bundleOf(Pair("paymentData", paymentData))
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            paymentData = it.getParcelable("paymentData")
        }
    }

    override fun initUIComponents() {
        hideKeyboard()
        binding.rvMenu.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@InstallmentFragment.adapter
        }
        // The view model gets its amount only through this property, since calculateInstallments
        // takes no arguments.
        transactionViewModel.amount = paymentData?.amount ?: 0L
    }

    override fun initUIEvents() {
        transactionViewModel.calculateInstallments()
    }

    override fun subscribeUI() {
        transactionViewModel.isLoading.observe(this) { }

        // Each emission replaces the adapter contents with the latest list.
        transactionViewModel.installmentsFormatted.observe(this) { list ->
            adapter.submitList(list)
        }
    }
}
