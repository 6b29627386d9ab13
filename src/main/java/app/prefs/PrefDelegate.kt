/*
 * Backs a Kotlin property with one shared preferences key. Reads return the stored value or the
 * default, and writes are applied asynchronously through a new editor. The runtime type of the
 * default or of the written value picks the typed getter or setter. Only Long, String, Int,
 * Boolean and Float are handled, and any other type throws IllegalArgumentException on read or
 * write.
 */
package app.prefs

import android.annotation.SuppressLint
import android.content.SharedPreferences
import kotlin.reflect.KProperty

/**
 * Delegates are the Kotlin way of writing model properties. This delegate can be used
 * to read and write values to Preferences
 */
open class PrefDelegate<T : Any>(
    private val key: String,
    private val defaultValue: T
) {
    /**
     * Taken from PrefsProvider when the delegate is built, so the provider's lazy preferences must
     * be buildable at that point.
     */
    private val preferences: SharedPreferences = PrefsProvider.preferences

    @Suppress("IMPLICIT_CAST_TO_ANY", "UNCHECKED_CAST")
    private fun <T> readPreference(key: String, default: T): T {
        val res: Any? = when (default) {
            is Long -> preferences.getLong(key, default)
            is String -> preferences.getString(key, default)
            is Int -> preferences.getInt(key, default)
            is Boolean -> preferences.getBoolean(key, default)
            is Float -> preferences.getFloat(key, default)
            else -> throw IllegalArgumentException("This type cannot be saved into Preferences")
        }
        return res as T
    }

    @SuppressLint("CommitPrefEdits")
    private fun <T> writePreference(key: String, value: T) = with(preferences.edit()) {
        when (value) {
            is Long -> putLong(key, value)
            is String -> putString(key, value)
            is Int -> putInt(key, value)
            is Boolean -> putBoolean(key, value)
            is Float -> putFloat(key, value)
            else -> throw IllegalArgumentException("This type cannot be saved into Preferences")
        }
    }.apply()

    /**
     * The key, not the property name, identifies the stored entry, so two delegates with the same
     * key share one value.
     */
    open operator fun getValue(thisRef: Any?, property: KProperty<*>): T = readPreference(key, defaultValue)
    open operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = writePreference(key, value)
}
