/*
 * Shows a receipt image decoded from the "voucher" argument and lets the user share it or return
 * to the main screen. To share, the bitmap is stored in the media store and the resulting URI is
 * sent through a chooser with an ACTION_SEND intent.
 */
package br.com.jalletra.convenio.ui.commom

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import br.com.jalletra.convenio.databinding.ActivityCustomerVoucherBinding
import br.com.jalletra.convenio.utils.backToMain
import br.com.jalletra.convenio.utils.hideKeyboard
import br.com.jalletra.convenio.utils.toBitmapNotSuspend

class VoucherCustomerFragment :
    BaseFragment<ActivityCustomerVoucherBinding>(ActivityCustomerVoucherBinding::inflate) {
    override fun initUIComponents() {
        // When the argument is missing, `getBitmap` returns null and the image view shows nothing.
        binding.imgVoucher.setImageBitmap(getBitmap())
    }

    override fun initUIEvents() {
        binding.apply {
            imgCloseSuccess.setOnClickListener { goBackTransactions() }
            imgShare.setOnClickListener { shareImage() }
        }
    }

    override fun subscribeUI() {}

    override fun onDestroyView() {
        super.onDestroyView()
        // The keyboard is hidden after the base cleanup, on the way out of this screen.
        hideKeyboard()
    }

    private fun shareImage() {
        val share = Intent(Intent.ACTION_SEND)

        share.type = "image/jpeg"

        // Null when there is no image or the media store refuses it; then there is nothing to share.
        val image = MediaStore.Images.Media.insertImage(requireActivity().contentResolver, getBitmap(), "Comprovante Rv Cards", null)
            ?: return

        // `insertImage` returns the stored image's URI as a string, so it is parsed back into a
        // `Uri` for the stream extra.
        share.putExtra(
            Intent.EXTRA_STREAM,
            Uri.parse(image)
        )

        startActivity(Intent.createChooser(share, "Compartilhar Comprovante com:"))

    }

    private fun getBitmap(): Bitmap? {
        // Decodes anew on every call, so sharing decodes a second bitmap rather than reusing the
        // displayed one; the result is null when there are no arguments or no "voucher" key.
        return arguments?.getString("voucher")?.toBitmapNotSuspend()
    }

    private fun goBackTransactions() {
        backToMain()
    }
}
