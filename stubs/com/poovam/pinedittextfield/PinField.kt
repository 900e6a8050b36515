/*
 * Replacement of the com.poovam pin field library (pinedittextfield), which no registry here
 * serves: a small working PIN field with only the members the app calls.
 */
package com.poovam.pinedittextfield

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * Numeric password field of four digits; the listener fires when the fourth digit is entered.
 */
open class PinField : AppCompatEditText {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    protected val numberOfFields = 4

    var onTextCompleteListener: OnTextCompleteListener? = null

    init {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        filters = arrayOf(InputFilter.LengthFilter(numberOfFields))
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.length == numberOfFields) {
                    onTextCompleteListener?.onTextComplete(s.toString())
                }
            }
        })
    }

    interface OnTextCompleteListener {
        /**
         * Called with the complete PIN.
         */
        fun onTextComplete(enteredText: String): Boolean
    }
}
