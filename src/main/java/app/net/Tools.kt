package app.net

import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.util.zip.GZIPInputStream

object Tools {

    @JvmStatic
    fun gunzip(data: ByteArray): ByteArray =
        GZIPInputStream(data.inputStream()).use { it.readBytes() }

    @JvmStatic
    fun optStringArray(json: JSONObject, key: String, fallback: Array<String>?): Array<String>? {
        val array = json.optJSONArray(key) ?: return fallback
        return Array(array.length()) { array.optString(it) }
    }

    /** Reads a URL (http, https, file) or a plain path; null when it can't be read. */
    @JvmStatic
    fun readFileBytes(location: String): ByteArray? = try {
        if (location.contains("://")) {
            URL(location).openStream().use { input ->
                ByteArrayOutputStream().also { input.copyTo(it) }.toByteArray()
            }
        } else {
            File(location).readBytes()
        }
    } catch (e: Exception) {
        ErrorReporter.d("Tools", "readFileBytes failed: $e")
        null
    }

    /**
     * The SDK's keyed transform of its hidden configuration. Always throws
     * UnsupportedOperationException: decoding is not available.
     */
    @JvmStatic
    fun transformBytes(data: ByteArray, key: Long) {
        throw UnsupportedOperationException("Decoding is not available")
    }

    /**
     * The SDK's keyed transform of its hidden configuration. Always throws
     * UnsupportedOperationException: decoding is not available.
     */
    @JvmStatic
    fun transformRange(data: ByteArray, from: Int, to: Int, key: Long) {
        throw UnsupportedOperationException("Decoding is not available")
    }
}
