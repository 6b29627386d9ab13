package app.net

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

/**
 * Debug-only diagnostics: the SDK's logger and the check for a debuggable host app.
 */
object Diagnostics {

    @JvmStatic
    fun isDebuggable(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    object Logger {
        enum class LogCategory { ERROR, PERMISSIONS, CONFIGURATION }

        @JvmStatic
        fun log(category: LogCategory, message: String) {
            Log.d("NP.$category", message)
        }
    }
}
