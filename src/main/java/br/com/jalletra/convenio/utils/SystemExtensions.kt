/*
 * Offers Android helpers for showing and hiding the soft keyboard from activities or fragments, a
 * Calendar in the São Paulo time zone, and the device serial number, swallowing failures where the
 * platform call may throw.
 */
package br.com.jalletra.convenio.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

fun FragmentActivity.showKeyboard() {
    try {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.toggleSoftInput(
            InputMethodManager.SHOW_FORCED,
            InputMethodManager.HIDE_IMPLICIT_ONLY
        )
    } catch (ignored: Exception) {
    }
}

fun FragmentActivity.hideKeyboard() {
    // Uses the window token of the activity's content view; if that view is missing, nothing is
    // hidden.
    findViewById<View>(android.R.id.content)?.let { view ->
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.hideSoftInputFromWindow(
            view.windowToken,
            0
        )
    }
}

/**
 * Does nothing and returns null when the fragment is not attached to an activity.
 */
fun Fragment.hideKeyboard() = activity?.hideKeyboard()

fun Fragment.showKeyboard() = activity?.showKeyboard()

fun getCalendarInstanceSPTimeZone(): Calendar {
    val timeZone = TimeZone.getTimeZone("America/Sao_Paulo")
    // Also changes the default time zone for the whole process, which affects every later date
    // formatting that relies on the default.
    TimeZone.setDefault(timeZone)
    return GregorianCalendar
        .getInstance(TimeZone.getTimeZone("America/Sao_Paulo"))
}

@SuppressLint("MissingPermission", "HardwareIds", "NewApi")
fun getSerial(): String {
    var serial = ""
    try {
        // On API 26 and above Build.getSerial needs a runtime permission; if it throws, the empty
        // initial value is returned.
        serial = if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            android.os.Build.getSerial()
        } else {
            android.os.Build.SERIAL
        }
    } catch (e: Exception) {
    }
    return serial
}
