/*
 * Waits for a card to be read on the pinpad, then opens the next screen chosen by the menu option
 * picked earlier. The pinpad listener starts when UI events are set up, read tracks arrive through
 * the `tracks` LiveData, and the card number taken from track 2 goes to `nextStep`. `nextStep`
 * reads `menuType` from the activity-shared view model to pick a destination. The manual-entry
 * button skips the reader, and the pinpad is closed when the view is destroyed.
 */
package br.com.jalletra.convenio.ui.commom

import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import br.com.jalletra.convenio.R
import br.com.jalletra.convenio.data.model.PaymentData
import br.com.jalletra.convenio.data.model.RefundData
import br.com.jalletra.convenio.databinding.FragmentSwipeCardBinding
import br.com.jalletra.convenio.domain.enum_.MenuHomeTypeEnum
import br.com.jalletra.convenio.ui.pinpad.PinpadViewModel
import br.com.jalletra.convenio.utils.extractCardNumber
import br.com.jalletra.convenio.utils.hideKeyboard
import br.com.jalletra.convenio.utils.navigateWithAnimations
import br.com.jalletra.convenio.utils.toast
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class SwipeCardFragment :
    BaseFragment<FragmentSwipeCardBinding>(FragmentSwipeCardBinding::inflate) {

    /**
     * This view model belongs to this fragment alone, while `sharedViewModel` is activity-scoped
     * so that `menuType`, set on an earlier screen, is visible here.
     */
    private val pinpadViewModel: PinpadViewModel by viewModel()
    private val sharedViewModel: SharedViewModel by sharedViewModel()

    override fun initUIComponents() {
        hideKeyboard()
    }

    override fun initUIEvents() {
        // Starts reading so that `errorMessage` and `tracks` can emit while the screen is shown;
        // `onDestroyView` closes it again.
        pinpadViewModel.initPinpadListener()

        binding.apply {
            btnInputCardNumber.setOnClickListener {
                findNavController().navigateWithAnimations(R.id.action_swipeCardFragment_to_inputCardNumberFragment)
            }
        }
    }

    override fun subscribeUI() {
        // Null messages are ignored, so only non-null errors produce a short toast.
        pinpadViewModel.errorMessage.observe(this) {
            it?.let { toast(it, Toast.LENGTH_SHORT) }
        }

        pinpadViewModel.tracks.observe(this) {
            // Only track 2 is used; the number extracted from it is the sole input to `nextStep`.
            nextStep(it.track2.extractCardNumber())
        }
    }

    override fun onDestroyView() {
        // Stops the reader started in `initUIEvents`, so the pinpad does not keep listening after
        // this screen's view is gone.
        pinpadViewModel.closePinpad()
        super.onDestroyView()
    }

    private fun nextStep(cardNumber: String) {
        // SALE and FROTA both go to the value screen, and BALANCE goes to the password screen, all
        // with a `PaymentData` under the key "paymentData". VOID sends a `RefundData` under
        // "refundData", so the receiving screens must read these exact keys. Menu types with no
        // branch leave this screen in place.
        when (sharedViewModel.menuType) {
            MenuHomeTypeEnum.SALE -> {
                findNavController().navigateWithAnimations(
                    R.id.action_swipeCardFragment_to_transactionValueFragment,
                    bundleOf(Pair("paymentData", PaymentData(cardNumber)))
                )
            }

            MenuHomeTypeEnum.VOID -> {
                findNavController().navigateWithAnimations(
                    R.id.action_swipeCardFragment_to_nav_refund,
                    bundleOf(Pair("refundData", RefundData(cardNumber = cardNumber)))
                )
            }

            MenuHomeTypeEnum.REPRINT -> {
                TODO()
            }

            MenuHomeTypeEnum.BALANCE -> {
                findNavController().navigateWithAnimations(
                    R.id.action_swipeCardFragment_to_transactionPasswordFragment,
                    bundleOf(Pair("paymentData", PaymentData(cardNumber = cardNumber)))
                )
            }

            MenuHomeTypeEnum.REPORT -> {
                TODO()
            }

            MenuHomeTypeEnum.FROTA -> {
                findNavController().navigateWithAnimations(
                    R.id.action_swipeCardFragment_to_transactionValueFragment,
                    bundleOf(Pair("paymentData", PaymentData(cardNumber = cardNumber)))
                )
            }

            else -> {}
        }
    }
}
