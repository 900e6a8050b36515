/*
 * Shows a success screen that leaves on its own after three seconds, or earlier through the close
 * icon or the back key. initUIComponents starts the timer in lifecycleScope. Every path ends in
 * goBackTransactions, which calls backToMain and then finishes this screen.
 */
package br.com.jalletra.convenio.ui.transaction

import android.content.Context
import android.content.Intent

import androidx.lifecycle.lifecycleScope

import br.com.jalletra.convenio.databinding.ActivityTransactionSuccessBinding
import br.com.jalletra.convenio.ui.commom.BaseActivity
import br.com.jalletra.convenio.utils.backToMain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TransactionSuccessActivity : BaseActivity<ActivityTransactionSuccessBinding>() {
    override fun getViewBinding(): ActivityTransactionSuccessBinding {
        return ActivityTransactionSuccessBinding.inflate(layoutInflater)
    }

    override fun onBackPressed() {

        goBackTransactions()
    }

    override fun initUIComponents() {

        // Return to the main screen automatically after a short pause
        lifecycleScope.launch(Dispatchers.Default) {

            // The 3000 ms wait suspends instead of blocking. lifecycleScope cancels it if the
            // activity is destroyed before it ends.
            delay(3000L)

            goBackTransactions()
        }
    }

    override fun initUIEvents() {

        binding.imgCloseSuccess.setOnClickListener {

            goBackTransactions()
        }
    }

    /**
     * This is reached from the timer, the close icon and the back key, so the exit can be
     * triggered more than once.
     */
    private fun goBackTransactions() {

        backToMain()
        finish()
    }

    override fun subscribeUI() {


    }

    companion object {

        /**
         * Unlike the error screen, this intent carries no extras.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, TransactionSuccessActivity::class.java)
        }
    }

}
