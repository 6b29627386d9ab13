/*
 * Converts strings to and from Base64 of their UTF-8 bytes, without line wrapping. On failure each
 * function logs the exception through Monitor and returns its input unchanged.
 */
package app.prefs

import android.util.Base64
import com.tm.monitoring.Monitor

/**
 * Helper component to Encode/Decode Base64 Strings
 */
object Base64Codec {

    @JvmStatic
    fun decode(value: String): String = try {
        val sourceBytes = value.toByteArray(Charsets.UTF_8)
        val decodedBytes = Base64.decode(sourceBytes, Base64.NO_WRAP)
        String(decodedBytes, Charsets.UTF_8)
    } catch (e: IllegalArgumentException) {
        Monitor.logException(e)
        // Input that is not valid Base64 comes back as it is, so callers cannot tell it apart from
        // decoded text.
        value
    }

    @JvmStatic
    fun encode(value: String): String = try {
        val sourceBytes = value.toByteArray(Charsets.UTF_8)
        Base64.encodeToString(sourceBytes, Base64.NO_WRAP)
    } catch (e: Exception) {
        Monitor.logException(e)
        value
    }
}
