/*
 * Shows a failed-transaction screen with an error text passed in the launch intent. newIntent
 * stores the text under a private key, and initUIComponents reads it back into txtError. The back
 * key and the close button both call goBackTransactions, which calls backToMain and then finishes
 * this screen.
 */
package br.com.jalletra.convenio.ui.transaction

import android.content.Context
import android.content.Intent

import br.com.jalletra.convenio.databinding.ActivityTransactionErrorBinding
import br.com.jalletra.convenio.ui.commom.BaseActivity
import br.com.jalletra.convenio.utils.backToMain

class TransactionErrorActivity : BaseActivity<ActivityTransactionErrorBinding>() {

    private var error : String?= null

    override fun getViewBinding(): ActivityTransactionErrorBinding {
        return ActivityTransactionErrorBinding.inflate(layoutInflater)
    }

    override fun onBackPressed() {

        goBackTransactions()
    }

    override fun initUIComponents() {

        // If no extra is stored under the key, getStringExtra returns null and the text view stays
        // blank.
        error = intent?.getStringExtra(ERROR_MESSAGE)

        binding.txtError.text = error

    }

    override fun initUIEvents() {

        binding.buttonCloseError.setOnClickListener {

            goBackTransactions()
        }

    }

    /**
     * One exit path for both triggers: backToMain runs first, then finish removes this screen.
     */
    private fun goBackTransactions() {

        backToMain()

        finish()
    }

    override fun subscribeUI() {


    }

    companion object {

        private const val ERROR_MESSAGE = "error_message"

        /**
         * The error defaults to an empty string, so calling with only a context shows no message.
         */
        fun newIntent(context: Context, error: String = ""): Intent {
            val intent = Intent(context, TransactionErrorActivity::class.java)

            intent.putExtra(ERROR_MESSAGE, error)

            return intent
        }
    }
}
