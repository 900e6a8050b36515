/*
 * Declares the Koin dependency graph. Private modules register platform singletons, UI helpers
 * that take parameters, an XML API client, repositories and view models. The public list `all`
 * joins them with the imported data and domain modules. Definitions are resolved lazily by type
 * when first requested, so each get() inside a definition must match a type that some module in
 * `all` provides.
 */
package br.com.jalletra.convenio.di

import android.content.Context
import android.content.SharedPreferences
import android.view.ViewGroup
import br.com.jalletra.convenio.data.di.databaseModule
import br.com.jalletra.convenio.data.di.networkModule
import br.com.jalletra.convenio.data.di.repositoryModule
import br.com.jalletra.convenio.data.repo.PrinterRepository
import br.com.jalletra.convenio.data.repo.ReceiptRepository
import br.com.jalletra.convenio.data.repo.ReportRepository
import br.com.jalletra.convenio.data.repo.SettingsRepository
import br.com.jalletra.convenio.data.repo.TransactionRepository
import br.com.jalletra.convenio.data.repo.UserRepository
import br.com.jalletra.convenio.data.source.pref.AppPrefConstants
import br.com.jalletra.convenio.data.source.pref.AppPreferences
import br.com.jalletra.convenio.data.source.retrofit.RetrofitClient
import br.com.jalletra.convenio.data.source.retrofit.client.XMLAPIClient
import br.com.jalletra.convenio.domain.di.useCaseModule
import br.com.jalletra.convenio.domain.services.LocationTracker
import br.com.jalletra.convenio.ui.commom.RequestStoreCodeDialog
import br.com.jalletra.convenio.ui.commom.SharedViewModel
import br.com.jalletra.convenio.ui.pinpad.PinpadViewModel
import br.com.jalletra.convenio.ui.printer.PrinterViewModel
import br.com.jalletra.convenio.ui.refund.RefundViewModel
import br.com.jalletra.convenio.ui.report.ReportViewModel
import br.com.jalletra.convenio.ui.settings.SettingsViewModel
import br.com.jalletra.convenio.ui.transaction.TransactionViewModel
import br.com.jalletra.convenio.ui.user.UserViewModel
import br.com.jalletra.convenio.ui.vecfleet.VecFleetViewModel
import br.com.jalletra.convenio.utils.PinPadManager
import br.com.jalletra.convenio.view.ProgressLoader
import kotlinx.coroutines.CoroutineScope
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

object Modules {

    private val wrapper = module {
        // PinPadManager and RetrofitClient are referenced as objects, so these singles expose the
        // existing instance for injection rather than creating one.
        single { PinPadManager }
        single { RetrofitClient }
        // This needs Koin to have been started with the Android application, and private mode
        // keeps the preferences file readable only by this app.
        single { androidApplication().getSharedPreferences(AppPrefConstants.PREF_NAME, Context.MODE_PRIVATE) }
        // One editor object is shared by every consumer, so pending edits made by one holder are
        // seen by the others until they are applied or committed.
        single { get<SharedPreferences>().edit() }
        single { AppPreferences(get(), get()) }
        single { LocationTracker(get()) }
    }

    private val ui = module {
        // Callers must pass these arguments through parametersOf in the same order and types, and
        // each lookup builds a new instance.
        factory { (context: Context) -> ProgressLoader(context) }
        factory { (group: ViewGroup?, context: Context, scope: CoroutineScope) ->
            RequestStoreCodeDialog(group, context, scope)
        }
    }

    private val client = module {
        // Factory scope gives every requester a new client.
        factory { XMLAPIClient(get()) }
    }

    private val vm = module {

        // Each viewModel definition is kept by the owning ViewModelStore, so a configuration
        // change reuses the instance instead of rebuilding it.
        viewModel {
            PinpadViewModel(get())
        }

        viewModel {
            TransactionViewModel(get(), get(), get(), get(), get())
        }

        viewModel {
            SharedViewModel()
        }

        viewModel {
            // Explicit type arguments pin each argument to a repository, while the bare get()
            // calls rely on Koin inferring the type from the constructor.
            RefundViewModel(get<TransactionRepository>(), get<ReceiptRepository>(), get<PrinterRepository>())
        }

        viewModel {
            UserViewModel(get<UserRepository>(), get<ReceiptRepository>(), get<PrinterRepository>())
        }

        viewModel {
            ReportViewModel(get(), get())
        }

        viewModel {
            PrinterViewModel(get(), get())
        }

        viewModel {
            SettingsViewModel(get())
        }

        viewModel {
            VecFleetViewModel(get(), get())
        }
    }

    private val repo = module {
        // These are factories, so two view models never share a repository instance.
        factory { TransactionRepository(get(), get(), get()) }
        factory { UserRepository(get()) }
        factory { ReportRepository(get(), get(), get()) }
        factory { PrinterRepository(get(), get()) }
        factory { ReceiptRepository(get(), get()) }
        factory { SettingsRepository(get()) }
    }

    /**
     * Entry point for loading modules.
     */
    val all = listOf(
        wrapper,
        client,
        networkModule,
        databaseModule,
        repositoryModule,
        useCaseModule,
        ui,
        repo,
        vm
    )
}
