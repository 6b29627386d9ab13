package app.net

import android.util.Log

/**
 * Logs the SDK's caught errors and debug messages.
 */
object ErrorReporter {

    @JvmStatic
    fun report(tag: String, e: Exception) {
        Log.e(tag, e.toString(), e)
    }

    @JvmStatic
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }
}
