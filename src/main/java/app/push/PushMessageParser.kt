/*
 * Turns a push payload's JSON string into a PushMessage. It returns the default message when the
 * string is null or empty, is not valid JSON, or targets another OS. Each recognised key changes
 * only its own field, through copy.
 */
package app.push

import app.remote.tasks.TaskParser
import com.tm.monitoring.Monitor
import org.json.JSONException
import org.json.JSONObject

class PushMessageParser {

    fun parse(data: String?): PushMessage {

        PushMessage().let { pushMessage ->
            if (data.isNullOrEmpty()) {
                return pushMessage
            }
            val dataJson: JSONObject = try {
                JSONObject(data)
            } catch (e: JSONException) {
                Monitor.logException(e)
                return pushMessage
            }
            if (!isAndroidOs(dataJson)) {
                return pushMessage
            }
            // For example, {"upload_measurements":1} sets uploadMeasurements, while 2 or a
            // non-numeric value leaves it false.
            return pushMessage
                .let { if (dataJson.has("upload_measurements")) it.copy(uploadMeasurements = dataJson.optInt("upload_measurements", 0) == 1) else it }
                .let {
                    if (dataJson.has("tasks")) {
                        // The campaign id falls back to an empty string when "campaign_id" is
                        // absent.
                        val campaignId = dataJson.optString("campaign_id", "")
                        it.copy(taskIdsReceived = true, remoteTasks = TaskParser.parseTasks(dataJson, campaignId))
                    } else it
                }
        }
    }

    // A message without an "os" field applies to every platform.
    private fun isAndroidOs(dataJson: JSONObject): Boolean {
        return if (dataJson.has("os")) {
            when {
                dataJson.has("os") -> {
                    val os = dataJson.optString("os")
                    // This is a case-sensitive prefix match, so a value such as "android_tv" also
                    // passes.
                    os.startsWith("android")
                }
                else -> {
                    false
                }
            }
        } else true
    }

}
