/*
 * Shows the home screen as a two-column grid of menu entries and routes each tap by entry type.
 * Every tap first stores the type in the activity-shared view model. REPORT opens a date picker
 * that feeds the report view model, REPRINT asks the printer view model for a customer reprint,
 * and other entries navigate to their action. Results come back through LiveData observers, which
 * open the voucher screen, show error toasts or toggle the progress loader. Posting the store code
 * at startup lets its observer open the store-code dialog when no code is stored.
 */
package br.com.jalletra.convenio.ui.commom

import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import br.com.jalletra.convenio.R
import br.com.jalletra.convenio.data.model.MenuHome
import br.com.jalletra.convenio.databinding.FragmentHomeBinding
import br.com.jalletra.convenio.domain.enum_.MenuHomeTypeEnum
import br.com.jalletra.convenio.ui.printer.PrinterViewModel
import br.com.jalletra.convenio.ui.report.ReportViewModel
import br.com.jalletra.convenio.ui.settings.SettingsViewModel
import br.com.jalletra.convenio.ui.transaction.adapter.MenuHomeAdapter
import br.com.jalletra.convenio.utils.navigateWithAnimations
import br.com.jalletra.convenio.utils.openDatePicker
import br.com.jalletra.convenio.utils.toast
import br.com.jalletra.convenio.view.ProgressLoader
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class HomeFragment : BaseFragment<FragmentHomeBinding>(FragmentHomeBinding::inflate){

    private val sharedViewModel: SharedViewModel by sharedViewModel()
    private val reportViewModel: ReportViewModel by viewModel()
    private val progressLoader: ProgressLoader by inject { parametersOf(context) }
    private val printerViewModel: PrinterViewModel by viewModel()
    private val settingsViewModel: SettingsViewModel by viewModel()
    private val requestAuthDialog: RequestStoreCodeDialog by inject { parametersOf(null, context, lifecycleScope) }

    /**
     * Lazy so that the span lookup and the adapter setup share this one instance, built on first
     * use.
     */
    private val _adapter by lazy {
        MenuHomeAdapter { menu ->

            sharedViewModel.setMenuType(menu.type)

            when (menu.type) {
                MenuHomeTypeEnum.REPORT -> openDatePicker(onDateSelected = { reportViewModel.setDateReport(it) })
                MenuHomeTypeEnum.REPRINT -> { printerViewModel.reprintCustomer() }
                else -> {
                    // An entry whose type has no action still records its menu type, but the tap
                    // goes nowhere.
                    menu.type.action?.let { findNavController().navigateWithAnimations(it) }
                }
            }

        }
    }

    /**
     * Six entries make an even count, so no item spans two columns; removing one would make the
     * fifth item span the full row.
     */
    private val menu = listOf(
        /*1*/ MenuHome(MenuHomeTypeEnum.SALE),
        /*2*/ MenuHome(MenuHomeTypeEnum.VOID),
        /*3*/ MenuHome(MenuHomeTypeEnum.REPRINT),
        /*4*/ MenuHome(MenuHomeTypeEnum.BALANCE),
        /*5*/ MenuHome(MenuHomeTypeEnum.REPORT),
        /*6*/ MenuHome(MenuHomeTypeEnum.FROTA)
    )

    override fun initUIComponents() {
        // The last item spans both columns when the item count is odd
        val gridLayoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // With 5 items, position 4 gives 4 == 5 - 1 and 5 % 2 == 1, so it takes span
                    // 2; with 6 items every position takes span 1.
                    return if (position == _adapter.itemCount - 1 && _adapter.itemCount % 2 == 1) {
                        2
                    } else {
                        1
                    }
                }
            }
        }
        binding.rvMenu.apply {
            adapter = _adapter
            layoutManager = gridLayoutManager
        }
        _adapter.submitList(menu)
    }

    override fun initUIEvents() {
        // The result arrives through the storeCode observer registered in subscribeUI.
        settingsViewModel.postStoreCode()
    }

    override fun subscribeUI() {
        reportViewModel.errorMessage.observe(this) { it?.let { error -> toast(error) } }
        printerViewModel.voucherCustomer.observe(this) { voucher ->
            voucher?.let {
                    // Printer and report vouchers both go to the same destination under the
                    // "voucher" key.
                    findNavController().navigateWithAnimations(
                        R.id.action_nav_home_to_voucherCustomerFragment,
                        bundleOf("voucher" to it)
                    )
            }
        }

        reportViewModel.voucherCustomer.observe(this) { voucher ->
            voucher?.let {
                findNavController().navigateWithAnimations(
                    R.id.action_nav_home_to_voucherCustomerFragment,
                    bundleOf("voucher" to it)
                )
            }
        }

        // Loading and printing drive the same loader, so the last value emitted by either one sets
        // its visibility.
        reportViewModel.isLoading().observe(this) { progressLoader.setVisibility(it) }
        reportViewModel.isPrinting().observe(this) { progressLoader.setVisibility(it) }
        printerViewModel.reprintError.observe(this){ error -> error?.let { toast(error) } }

        settingsViewModel.storeCode.observe(this){
            // A null or empty store code opens the store-code dialog, and the grid stays behind
            // it.
            if (it.isNullOrEmpty()){
                requestAuthDialog.show(false)
            }
        }
    }
}
