/*
 * Writes debug and info entries to the Android log under the tag "NP." plus the class name;
 * logTiming reports the elapsed ms between two stamps taken with currentTime.
 */
package app.sdk.core.log

import android.util.Log
import app.core.Clock

/**
 * Logs the SDK's public API calls with their timing.
 */
object ApiCallLogger {
    @JvmStatic
    fun currentTime(): Long = Clock.now()

    @JvmStatic
    fun logTiming(cls: String, method: String, message: String, start: Long, end: Long) {
        Log.d("NP.$cls", "$method: $message (${end - start} ms)")
    }

    @JvmStatic
    fun logInfo(cls: String, method: String, message: String, ts: Long) {
        Log.i("NP.$cls", "$method: $message @$ts")
    }
}
