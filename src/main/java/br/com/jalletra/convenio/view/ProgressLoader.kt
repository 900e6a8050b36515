package br.com.jalletra.convenio.view

import android.content.Context
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog

/**
 * Modal progress dialog that cannot be cancelled by the user; repeated calls with the same value
 * change nothing.
 */
class ProgressLoader(private val context: Context) {

    /**
     * Built on the first setVisibility call, even a false one, because isShowing is read there.
     */
    private val dialog: AlertDialog by lazy {
        AlertDialog.Builder(context)
            .setView(ProgressBar(context))
            .setCancelable(false)
            .create()
    }

    fun setVisibility(isVisible: Boolean) {
        if (isVisible) {
            if (!dialog.isShowing) dialog.show()
        } else if (dialog.isShowing) {
            dialog.dismiss()
        }
    }
}
