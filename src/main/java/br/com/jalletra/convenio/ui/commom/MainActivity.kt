/*
 * Sets up the main screen, then starts the fleet view model's token request and transaction sync
 * each time it is created. It finds the drawer, the navigation view and the NavHostFragment's
 * controller, and ties the action bar and drawer menu to that controller. Up navigation reuses the
 * AppBarConfiguration built in onCreate, so onCreate must run before onSupportNavigateUp.
 */
package br.com.jalletra.convenio.ui.commom

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import br.com.jalletra.convenio.R
import br.com.jalletra.convenio.ui.vecfleet.VecFleetViewModel
import com.google.android.material.navigation.NavigationView
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Launcher activity: hosts the navigation graph and the drawer.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Resolved lazily through Koin on first use, which is in onCreate.
     */
    private val vecFleetViewModel: VecFleetViewModel by viewModel()

    private lateinit var appBarConfiguration: AppBarConfiguration

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val drawerLayout: DrawerLayout? = findViewById(R.id.drawer_layout)
        val navView: NavigationView? = findViewById(R.id.nav_view)
        // The nav_host_fragment container must hold a NavHostFragment, or this cast throws.
        val navController = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

        // nav_home and nav_settings are top-level, so on them the bar shows the drawer icon
        // instead of an up arrow; a null drawerLayout leaves no drawer icon.
        appBarConfiguration = AppBarConfiguration(setOf(R.id.nav_home, R.id.nav_settings), drawerLayout)
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView?.setupWithNavController(navController)

        // Fleet sales kept from earlier runs are sent at start, after a token is requested.
        vecFleetViewModel.requestToken()
        vecFleetViewModel.syncTransactions()
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        // At a top-level destination this opens the drawer and elsewhere it pops the back stack;
        // when neither happens, the default handling runs.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    companion object {

        /**
         * Back to the home screen: clears the task, so no second copy is stacked.
         */
        fun newIntent(context: Context): Intent {
            // CLEAR_TASK only takes effect together with NEW_TASK, which also lets a non-activity
            // context start the activity.
            return Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
    }
}
