package app.upload.response

import sdk.core.dispatch.remote.RemoteTask
import app.remote.tasks.TaskParser
import app.remote.tasks.TimestampParser
import org.json.JSONException
import org.json.JSONObject

/**
 * this class is thread safe.
 */
class ResponseParser {
    private fun getStatus(serverResponse: JSONObject): Int {
        // A missing status reads as -1, which never passes checkResponse.
        return serverResponse.optInt("status", -1)
    }

    private fun getLength(serverResponse: JSONObject): Int {
        // A missing length reads as 0, which fails the length > 0 check.
        return serverResponse.optInt("length")
    }

    fun isResponseValid(error: String, serverResponse: JSONObject): Boolean {
        val status = getStatus(serverResponse)
        val length = getLength(serverResponse)
        return checkResponse(error, status, length)
    }

    fun checkResponse(error: String, status: Int, length: Int): Boolean {
        return status == 200 && error.isEmpty() && length > 0
    }

    fun getTimestamp(serverResponse: JSONObject): Long {
        return TimestampParser.parse(serverResponse).value
    }

    fun parseTasks(serverResponse: JSONObject): List<RemoteTask> {
        // Without a "tasks" key, TaskParser is not called and the result is empty.
        return if (serverResponse.has("tasks")) {
            TaskParser.parseTasks(serverResponse)
        } else emptyList()
    }

    fun parseJson(serverResponse: String): JSONObject {
        return try {
            // Empty or malformed text gives an empty object, so callers never see JSONException.
            return if (serverResponse.isNotEmpty()) JSONObject(serverResponse) else JSONObject()
        } catch (e: JSONException) {
            JSONObject()
        }
    }
}
