/*
 * Batches writes into a single SharedPreferences editor per instance. Each put or remove returns
 * the instance for chaining, and nothing is saved until apply() is called. A null or empty key
 * skips the write and instead logs a NullPointerException naming the key, the value and the
 * editor.
 */
package app.prefs

import android.annotation.SuppressLint
import android.content.SharedPreferences
import com.tm.monitoring.Monitor

/**
 * Helper class for editing values in the shared preferences
 */
@SuppressLint("CommitPrefEdits")
class PrefsEditor {
    private val preferences: SharedPreferences = PrefsProvider.preferences
    /**
     * This one editor collects every change made through this instance until apply().
     */
    private val editor: SharedPreferences.Editor = preferences.edit()

    private fun reportInvalidKey(key: String?, value: Any?) = reportError(key, value)

    private fun reportError(key: String?, value: Any?) {
        val msg = "key or value have to be referenced - key: $key value: $value editor: $editor"
        Monitor.logException(NullPointerException(msg))
    }

    fun remove(key: String?) = apply {
        // Remove has no value, so a placeholder object is logged in its place.
        if (key?.isNotEmpty() == true) editor.remove(key) else reportInvalidKey(key, Any())
    }

    /**
     * This is Kotlin's apply with a block, not this class's apply(), so it returns this without
     * saving anything.
     */
    fun putLong(key: String?, value: Long) = apply {
        if (key?.isNotEmpty() == true) editor.putLong(key, value) else reportInvalidKey(key, value)
    }

    fun putFloat(key: String?, value: Float) = apply {
        if (key?.isNotEmpty() == true) editor.putFloat(key, value) else reportInvalidKey(key, value)
    }

    fun putInt(key: String?, value: Int) = apply {
        if (key?.isNotEmpty() == true) editor.putInt(key, value) else reportInvalidKey(key, value)
    }

    fun putString(key: String?, value: String?) = apply {
        if (key?.isNotEmpty() == true) editor.putString(key, value) else reportInvalidKey(key, value)
    }

    fun putBoolean(key: String?, value: Boolean) = apply {
        if (key?.isNotEmpty() == true) editor.putBoolean(key, value) else reportInvalidKey(key, value)
    }

    /**
     * Hands the whole batch to the editor's asynchronous apply.
     */
    fun apply() = editor.apply()
}
