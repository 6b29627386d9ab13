/*
 * JSON helpers: hex text for bytes and times, and lenient array reads that return the fallback
 * when the key is missing or not an array.
 */
package app.net

import app.time.TimeUtil
import org.json.JSONArray
import org.json.JSONObject

object JsonUtils {

    /** Lower-case hex, two digits a byte. */
    @JvmStatic
    fun encodeBytes(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /** Hex milliseconds, with "#" and the hex zone offset when [withZone] is set. */
    @JvmStatic
    fun encodeTime(timeMs: Long, withZone: Boolean): String =
        if (withZone) TimeUtil.describe(timeMs) else java.lang.Long.toHexString(timeMs)

    @JvmStatic
    fun optIntList(json: JSONObject, key: String, fallback: List<Int>): List<Int> {
        val array = json.optJSONArray(key) ?: return fallback
        // optInt turns entries that aren't numbers into 0, so [1, "x", 3] reads as [1, 0, 3].
        return (0 until array.length()).map { array.optInt(it) }
    }

    @JvmStatic
    fun optStringArray(json: JSONObject, key: String, fallback: Array<String>?): Array<String>? =
        Tools.optStringArray(json, key, fallback)

    /**
     * A null input gives an empty JSONArray.
     */
    @JvmStatic
    fun toJsonArray(values: Array<String>?): JSONArray = JSONArray().apply { values?.forEach { put(it) } }
}
