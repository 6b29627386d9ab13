package app.remote.tasks

import org.json.JSONObject

/**
 * The backend's time in an answer ("timestamp", ms); -1 when the answer has none.
 */
object TimestampParser {

    class Timestamp(val value: Long)

    @JvmStatic
    fun parse(json: JSONObject): Timestamp {
        return Timestamp(json.optLong("timestamp", -1))
    }
}
