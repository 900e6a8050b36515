/*
 * Collects a transaction PIN and then runs one of three actions, chosen by the menu type in the
 * shared view model: a balance query, a SALE transaction or a FROTA transaction. The PaymentData
 * from the fragment arguments is given to the transaction view model in initUIComponents. In
 * nextStep it is given to whichever view model the action uses. A completed PIN sets the password
 * and simulates a button click, and that click calls nextStep. subscribeUI observes both view
 * models: a transaction response requests the customer receipt, a voucher opens the voucher
 * screen, a balance response closes the activity and returns to main, and any error message opens
 * TransactionErrorActivity.
 */
package br.com.jalletra.convenio.ui.transaction.fragment

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import br.com.jalletra.convenio.R
import br.com.jalletra.convenio.data.model.PaymentData
import br.com.jalletra.convenio.databinding.FragmentTransactionPasswordBinding
import br.com.jalletra.convenio.domain.enum_.MenuHomeTypeEnum
import br.com.jalletra.convenio.ui.commom.BaseFragment
import br.com.jalletra.convenio.ui.commom.SharedViewModel
import br.com.jalletra.convenio.ui.transaction.TransactionErrorActivity
import br.com.jalletra.convenio.ui.transaction.TransactionViewModel
import br.com.jalletra.convenio.ui.user.UserViewModel
import br.com.jalletra.convenio.utils.backToMain
import br.com.jalletra.convenio.utils.gone
import br.com.jalletra.convenio.utils.hideKeyboard
import br.com.jalletra.convenio.utils.navigateWithAnimations
import br.com.jalletra.convenio.utils.showKeyboard
import br.com.jalletra.convenio.view.ProgressLoader
import com.poovam.pinedittextfield.PinField
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class TransactionPasswordFragment :
    BaseFragment<FragmentTransactionPasswordBinding>(FragmentTransactionPasswordBinding::inflate) {

    /**
     * Stays null when there are no arguments or no "paymentData" entry; the view models then
     * receive null and the password assignment, guarded by ?., does nothing.
     */
    private var paymentData: PaymentData? = null

    private val transactionViewModel: TransactionViewModel by viewModel()
    private val userViewModel: UserViewModel by viewModel()
    private val sharedViewModel: SharedViewModel by sharedViewModel()
    /**
     * A single loader is driven by isLoading and isPrinting from both view models, so the latest
     * emission decides visibility; for example, isPrinting true followed by isLoading false hides
     * it.
     */
    private val progressLoader: ProgressLoader by inject { parametersOf(context) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The key "paymentData" must match the one used by whichever screen navigates here.
        paymentData = arguments?.getParcelable("paymentData")
    }

    override fun initUIComponents() {
        binding.pinField.requestFocus()
        binding.pinField.setFillerColor(ContextCompat.getColor(requireContext(), R.color.accentColor))
        showKeyboard()

        transactionViewModel.paymentData = paymentData

        // Only BALANCE relabels the button; every other menu type keeps the label from the layout.
        when (sharedViewModel.menuType) {
            MenuHomeTypeEnum.BALANCE -> binding.btnDoTransaction.text =
                getString(R.string.check_balance)
            else -> {}
        }
    }

    override fun initUIEvents() {
        binding.pinField.onTextCompleteListener = object : PinField.OnTextCompleteListener {
            override fun onTextComplete(enteredText: String): Boolean {
                // The PIN is written into the same PaymentData object this fragment holds, because
                // initUIComponents handed it to the view model. nextStep later passes this
                // object on, so the password reaches it too.
                transactionViewModel.paymentData?.password = enteredText.trim()
                // Validation runs after the password is stored so it checks the new value; its
                // result comes back through isValidTransactionData, which enables or disables the
                // button.
                transactionViewModel.triggerIsValidPassword()

                // The button click drives the whole flow, so a completed PIN acts like a button
                // press. If the password check left the button disabled, the click has no effect.
                binding.btnDoTransaction.performClick()
                // Clearing the field lets the user type a fresh PIN, for example after an error
                // screen returns here.
                binding.pinField.text?.clear()
                return true
            }
        }
        binding.btnDoTransaction.setOnClickListener { nextStep() }
    }

    override fun subscribeUI() {
        transactionViewModel.transactionResponse.observe(this) { response ->
            response?.let {
                // Hiding the button once a response arrives stops the same payment from being
                // submitted again while the receipt is produced.
                binding.btnDoTransaction.gone()
                transactionViewModel.voucherSaleCustomerReceipt()
            }
        }
        transactionViewModel.voucherCustomer.observe(this) {
            it?.let { voucher ->
                findNavController().navigateWithAnimations(
                    R.id.action_transactionPasswordFragment_to_voucherCustomerFragment,
                    bundleOf("voucher" to voucher)
                )
            }
        }

        transactionViewModel.isLoading.observe(this) { progressLoader.setVisibility(it) }
        transactionViewModel.isPrinting.observe(this) { progressLoader.setVisibility(it) }

        transactionViewModel.transactionErrorMessage.observe(this) {
            it?.let { message ->
                startActivity(TransactionErrorActivity.newIntent(requireContext(), message))
            }
        }

        // Keeps the button state in line with the latest validation result.
        transactionViewModel.isValidTransactionData.observe(this) { isValid ->
            binding.btnDoTransaction.isEnabled = isValid
        }

        userViewModel.isLoading.observe(this) { progressLoader.setVisibility(it) }
        userViewModel.balanceResponse.observe(this) { response ->
            response?.let {
                // A non-null balance response finishes the hosting activity before backToMain
                // runs.
                activity?.finish()
                backToMain()
            }
        }
        userViewModel.errorMessage.observe(this) {
            it?.let { message ->
                startActivity(TransactionErrorActivity.newIntent(requireContext(), message))
            }
        }
    }

    private fun nextStep() {
        hideKeyboard()

        // Menu types other than BALANCE, SALE and FROTA make the click do nothing.
        when (sharedViewModel.menuType) {
            MenuHomeTypeEnum.BALANCE -> {
                // The balance query goes through userViewModel, so the PaymentData is handed there
                // only at this point, just before fetchBalance.
                userViewModel.paymentData = paymentData
                userViewModel.fetchBalance()
            }
            MenuHomeTypeEnum.SALE -> {
                // The arguments' PaymentData is assigned again here, because the view model's
                // reference may have changed since initUIComponents.
                transactionViewModel.paymentData = paymentData
                transactionViewModel.doTransaction()
            }
            MenuHomeTypeEnum.FROTA -> {
                transactionViewModel.paymentData = paymentData
                transactionViewModel.doTransactionFrota()
            }
            else -> {}
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Hides the keyboard, which showKeyboard opened in initUIComponents, so it does not stay
        // up after the view is gone.
        hideKeyboard()
    }

}
