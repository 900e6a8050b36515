/*
 * Shared UI helpers as extension functions: animated navigation that prints and drops navigation
 * errors, activity starts with a fade, toasts, themed alert and option dialogs, a date picker
 * limited to past dates, and input masks for edit texts. Most fragment variants go through the
 * nullable activity property, so on a detached fragment they do nothing and return null. The three
 * masks all feed one private TextWatcher that reduces the text to digits, formats it, writes it
 * back and guards against its own re-entry. The only shared state is the slide animation options,
 * built once at file level.
 */
package br.com.jalletra.convenio.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import br.com.jalletra.convenio.R
import br.com.jalletra.convenio.domain.enum_.ReceiptTypeEnum
import br.com.jalletra.convenio.ui.commom.MainActivity
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.CompositeDateValidator
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.MaterialDatePicker
import java.util.Calendar

/**
 * Built once and reused by every animated navigation: moving forward slides in from the right, and
 * popping back reverses the direction.
 */
private val navOptions = NavOptions.Builder()
    .setEnterAnim(R.anim.slide_in_right)
    .setExitAnim(R.anim.slide_out_left)
    .setPopEnterAnim(R.anim.slide_in_left)
    .setPopExitAnim(R.anim.slide_out_right)
    .build()

fun NavController.navigateWithAnimations(destinationId: Int, args: Bundle? = null) {
    navigateSafety(destinationId, args, navOptions)
}

fun NavController.navigateWithAnimations(directions: NavDirections) {
    navigateSafety(directions, navOptions)
}

/**
 * Any exception from navigate, such as the IllegalArgumentException for a destination the graph
 * cannot reach, is printed and dropped, so the caller gets no signal that navigation did not
 * happen.
 */
fun NavController.navigateSafety(destinationId: Int, args: Bundle? = null, navOpt: NavOptions? = null) {
    try {
        navigate(destinationId, args, navOpt)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Same contract as the id overload: failures are printed and dropped, never rethrown.
 */
fun NavController.navigateSafety(directions: NavDirections, navOpt: NavOptions? = null) {
    try {
        navigate(directions, navOpt)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun Activity.startActivityWithFadeAnimation(intent: Intent) {
    // The custom animation bundle makes the new activity fade in over the old one fading out.
    startActivity(
        intent,
        ActivityOptionsCompat.makeCustomAnimation(
            this,
            android.R.anim.fade_in,
            android.R.anim.fade_out
        ).toBundle()
    )
}

fun Fragment.startActivityWithFadeAnimation(intent: Intent): Unit? =
    activity?.startActivityWithFadeAnimation(intent)

fun Context.toast(msg: String, duration: Int = Toast.LENGTH_LONG) {
    try {
        // Shown on applicationContext rather than the receiver; an exception from makeText or
        // show, such as calling from a thread without a Looper, is printed and dropped.
        Toast.makeText(applicationContext, msg, duration).show()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun Context.toast(@StringRes msgRes: Int, duration: Int = Toast.LENGTH_LONG) =
    toast(getString(msgRes), duration)


/**
 * Same body as the Context overload; for an activity receiver Kotlin picks this more specific one.
 */
fun FragmentActivity.toast(msg: String, duration: Int = Toast.LENGTH_LONG) {
    try {
        Toast.makeText(applicationContext, msg, duration).show()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun FragmentActivity.toast(@StringRes msgRes: Int, duration: Int = Toast.LENGTH_LONG) =
        toast(getString(msgRes), duration)

fun Fragment.toast(msg: String, duration: Int = Toast.LENGTH_LONG) = activity?.toast(msg, duration)

fun Fragment.toast(@StringRes msgRes: Int, duration: Int = Toast.LENGTH_LONG) =
    activity?.toast(msgRes, duration)


fun FragmentActivity.dialogWithOptions(
    items: Array<String>,
    title: String = "",
    isCancelable: Boolean = true,
    onItemChosed: (Int, String) -> Unit = { _, _ -> }
): AlertDialog {
    val builder = AlertDialog.Builder(this, R.style.AppThemeDialog)

    builder.setCancelable(isCancelable)
    builder.setTitle(title)
    // chosed is the tapped position, so items[chosed] is its label; the dialog is dismissed before
    // the callback runs.
    builder.setItems(items) { dialog, chosed ->
        dialog.dismiss()
        onItemChosed.invoke(chosed, items[chosed])
    }

    return builder.create()
}

fun FragmentActivity.alertDialog(
    title: String = "", msg: String = "",
    isCancelable: Boolean = false,
    showNegativeButton: Boolean = true,
    @StringRes positiveButtonText: Int = R.string.prompt_confirm,
    @StringRes negativeButtonText: Int = R.string.cancel,
    positiveButtonClick: () -> Unit = {},
    negativeButtonClick: () -> Unit = {}
): AlertDialog {

    val builder = AlertDialog.Builder(this, R.style.AppThemeDialog)
    builder.setTitle(title).setMessage(msg).setCancelable(isCancelable)
    // A positive button is always added, while the negative one is added only when
    // showNegativeButton is true; by default the dialog cannot be cancelled with back or an
    // outside tap.
    builder.setPositiveButton(positiveButtonText) { dialog, _ ->
        dialog.dismiss()
        positiveButtonClick()
    }
    if (showNegativeButton)
        builder.setNegativeButton(negativeButtonText) { dialog, _ ->
            dialog.dismiss()
            negativeButtonClick()
        }

    return builder.create()
}

@Suppress("UNUSED")
fun Fragment.refreshCurrentFragment() {
    findNavController().run {
        currentDestination?.run {
            // Pops the current destination inclusively and then navigates to the same id, which
            // rebuilds it as a new instance without arguments.
            popBackStack(id, true)
            navigate(id)
        }
    }
}

fun FragmentActivity.backToMain() =
    startActivityWithFadeAnimation(MainActivity.newIntent(this))

fun Fragment.backToMain() = activity?.startActivityWithFadeAnimation(MainActivity.newIntent(requireContext()))

fun FragmentManager.openDatePicker(onDateSelected: (Long) -> Unit = {}) {
    val today = Calendar.getInstance()
    // DateValidatorPointBackward.before accepts only dates up to the current moment, so future
    // days are disabled.
    val constraints = CalendarConstraints.Builder()
        .setValidator(
            CompositeDateValidator.allOf(
                listOf(
                    DateValidatorPointBackward.before(
                        today.timeInMillis
                    )
                )
            )
        )

    val datepicker = MaterialDatePicker.Builder.datePicker()
        .setTheme(R.style.Widget_AppTheme_MaterialDatePicker)
        .setSelection(today.timeInMillis)
        .setCalendarConstraints(constraints.build())
        .setTitleText("Selecione uma data:")
        .setInputMode(MaterialDatePicker.INPUT_MODE_CALENDAR)
        .build()

    // The selection arrives as epoch milliseconds for the chosen day and goes to the callback
    // unchanged.
    datepicker.addOnPositiveButtonClickListener { dateReport -> onDateSelected(dateReport) }

    // The tag comes from the picker's own toString, so it differs for each picker instance.
    datepicker.show(this, datepicker.toString())
}

fun FragmentActivity.openDatePicker(onDateSelected: (Long) -> Unit = {}) =
    this.supportFragmentManager.openDatePicker(onDateSelected)

fun Fragment.openDatePicker(onDateSelected: (Long) -> Unit = {}) =
    activity?.openDatePicker(onDateSelected)

/**
 * A Yes/No dialog that cannot be cancelled, because alertDialog defaults isCancelable to false.
 */
fun Fragment.printCustomerReceiptDialog(
    positiveButtonClick: () -> Unit,
    negativeButtonClick: () -> Unit,
): AlertDialog? = activity?.alertDialog(
    title = "Via Cliente",
    msg = "Deseja imprimir a via do cliente?",
    positiveButtonText = R.string.prompt_yes,
    negativeButtonText = R.string.prompt_no,
    positiveButtonClick = positiveButtonClick,
    negativeButtonClick = negativeButtonClick
)

/**
 * Position 0 is the merchant receipt and position 1 is the customer receipt, as handed to
 * onItemChosed.
 */
fun Fragment.reprintReceiptOptionsDialog(
    onItemChosed: (Int, String) -> Unit = { _, _ -> }
): AlertDialog? =
    activity?.dialogWithOptions(
        arrayOf(
            ReceiptTypeEnum.MERCHANT.description,
            ReceiptTypeEnum.CUSTOMER.description
        ),
        title = "Reimpressão (última transação)",
        onItemChosed = onItemChosed
    )

fun View.gone() {
    visibility = View.GONE
}

/**
 * Groups the digits as "#### #### #### ####" (16 digits at most).
 */
fun EditText.cardNumberMask(onChanged: (String?) -> Unit = {}) =
    mask({ digits -> digits.take(16).chunked(4).joinToString(" ") }, onChanged)

/**
 * Digits enter as cents and show in the currency format; text set in code is formatted too.
 */
fun EditText.moneyMask(onChanged: (String?) -> Unit = {}) =
    mask({ digits -> digits.parseToBigDecimal().toCurrencyFormat() }, onChanged)

/**
 * Digits enter as hundredths and show as a plain decimal, without a currency symbol.
 */
fun EditText.doubleMask(onChanged: (String?) -> Unit = {}) =
    mask({ digits -> digits.parseToBigDecimal().toPlainString() }, onChanged)

/**
 * Rewrites the text from its digits after every change and hands the masked text to onChanged.
 */
private fun EditText.mask(format: (String) -> String, onChanged: (String?) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        private var isUpdating = false

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            // setText below fires afterTextChanged again; this flag ends that nested call, which
            // would otherwise recurse.
            if (isUpdating) return
            val masked = format(s?.toString()?.clearNoNumbers() ?: "")
            // The text is rewritten only when formatting changed it. For the card mask, typing a
            // seventeenth digit gives "1234 5678 9012 34567", which becomes "1234 5678 9012 3456"
            // and is written back.
            if (masked != s?.toString()) {
                isUpdating = true
                setText(masked)
                // The caret always moves to the end after a rewrite, so an edit in the middle of
                // the text loses its position.
                setSelection(text.length)
                isUpdating = false
            }
            // Runs on every outer pass, including those where the text needed no rewrite, but
            // never inside the guarded nested call.
            onChanged(masked)
        }
    })
}
