package app.prefs

import android.content.Context
import android.content.SharedPreferences
import app.core.Clock
import com.tm.monitoring.Monitor

/**
 * Provides a single shared preferences instance
 */
object PrefsProvider {

    /**
     * Built on first access, which needs the Monitor context and configuration available by
     * then.
     */
    private val preferencesLazy: SharedPreferences by lazy {
        Monitor.getContext().getSharedPreferences(Monitor.getSdkConfig().localPrefsName, Context.MODE_PRIVATE).apply {
            // The first init time is written once; later loads keep it.
            if (!contains("KEY_PREF_FILE_INIT_TS")) {
                edit().putLong("KEY_PREF_FILE_INIT_TS", Clock.startTime()).apply()
            }
        }
    }

    val preferences: SharedPreferences
        get() = preferencesLazy
}
