/*
 * A FrameLayout that inflates the card preview layout into itself and sets its front number text.
 */
package br.com.jalletra.convenio.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import br.com.jalletra.convenio.databinding.RvCardViewBinding

/**
 * Card preview shown while the card number is typed.
 */
class RvCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Attached at construction, so setCardNumber works as soon as the view exists.
     */
    private val binding = RvCardViewBinding.inflate(LayoutInflater.from(context), this, true)

    fun setCardNumber(cardNumber: String) {
        binding.frontCardNumber.text = cardNumber
    }
}
