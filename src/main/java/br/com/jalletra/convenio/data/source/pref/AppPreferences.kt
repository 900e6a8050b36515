/*
 * Wraps a SharedPreferences and its Editor, either of which may be null. When they are null,
 * writes do nothing and reads return the given or built-in default. Each put overload stores one
 * typed value and flushes it at once, so a read that follows sees it. A key must be read with the
 * getter for the type it was stored as, or SharedPreferences throws ClassCastException.
 */
package br.com.jalletra.convenio.data.source.pref

import android.content.SharedPreferences

class AppPreferences(
    private val settings: SharedPreferences?,
    private val editor: SharedPreferences.Editor?
) {

    fun put(name: String, value: String?) {
        editor?.putString(name, value)
        editor?.apply()
        editor?.commit()
    }

    fun put(name: String, value: Float) {
        editor?.putFloat(name, value)
        editor?.apply()
        editor?.commit()
    }

    fun put(name: String, value: Int) {
        editor?.putInt(name, value)
        editor?.apply()
        editor?.commit()
    }

    fun put(name: String, value: Set<String?>?) {
        editor?.putStringSet(name, value)
        editor?.apply()
        editor?.commit()
    }

    fun put(name: String, value: Boolean) {
        editor?.putBoolean(name, value)
        editor?.apply()
        editor?.commit()
    }

    fun put(name: String, value: Long) {
        editor?.putLong(name, value)
        editor?.apply()
        editor?.commit()
    }

    fun getBoolean(name: String?, defaultValue: Boolean): Boolean {
        return settings?.getBoolean(name, defaultValue) ?: defaultValue
    }

    /**
     * A missing key and null settings both give an empty string, so absence looks the same as a
     * stored empty value.
     */
    fun getString(name: String?): String {
        return settings?.getString(name, "") ?: ""
    }

    /**
     * -1 marks a missing value, so a stored -1f cannot be told apart from it.
     */
    fun getFloat(name: String?): Float {
        return settings?.getFloat(name, -1f) ?: -1f
    }

    fun getLong(name: String?): Long {
        return settings?.getLong(name, 0L) ?: 0L
    }

    /**
     * Uses -1 as the default, the same as getFloat.
     */
    fun getInt(name: String?): Int {
        return getInt(name, -1)
    }

    fun getInt(name: String?, defaultValue: Int): Int {
        return settings?.getInt(name, defaultValue) ?: defaultValue
    }

    /**
     * Unlike the other getters, this returns null when settings is null and an empty set when the
     * key is missing.
     */
    fun getStrings(name: String?): Set<String?>? {
        return settings?.getStringSet(name, HashSet())
    }

    /**
     * Declared as an operator so callers can write key in prefs.
     */
    operator fun contains(key: String): Boolean {
        return settings?.contains(key) ?: false
    }

    fun clear() {
        editor?.clear()
        editor?.apply()
    }

    fun remove(name: String?) {
        editor?.remove(name)
        editor?.apply()
        editor?.commit()
    }

    /**
     * Clears the two derived keys: for "x" it removes "x_value" and "x_zone", and each removal is
     * flushed on its own.
     */
    fun removeDate(name: String) {
        this.remove(name + "_value")
        this.remove(name + "_zone")
    }
}
