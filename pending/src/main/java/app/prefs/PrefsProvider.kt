package app.prefs

import android.content.Context
import android.content.SharedPreferences
import app.time.Clock
import com.tm.monitoring.TMCoreMediator

/**
 * Provides a single shared preferences instance
 */
object PrefsProvider {

    /**
     * Built on first access, which needs the TMCoreMediator context and configuration available by
     * then.
     */
    private val preferencesLazy: SharedPreferences by lazy {
        TMCoreMediator.getContext().getSharedPreferences(TMCoreMediator.getTMConfiguration().localPrefsName, Context.MODE_PRIVATE).apply {
            // The first init time is written once; later loads keep it.
            if (!contains("KEY_PREF_FILE_INIT_TS")) {
                edit().putLong("KEY_PREF_FILE_INIT_TS", Clock.startTime()).apply()
            }
        }
    }

    val preferences: SharedPreferences
        get() = preferencesLazy
}
