package app.remote.tasks

import app.core.Clock
import org.json.JSONObject
import sdk.core.dispatch.remote.RemoteTask

/**
 * Reads the remote tasks of a backend answer or a push message: "tasks" is an array of
 * {"id", "ts", "maxAge"}; "ts" defaults to now and "maxAge" to 0 (no limit). A task without an
 * id, or "tasks" that is no array, throws JSONException.
 */
object TaskParser {

    @JvmStatic
    fun parseTasks(json: JSONObject): List<RemoteTask> {
        return parse(json, RemoteTask.Source.BACKEND, "")
    }

    /**
     * Tasks of a push message, with its campaign id.
     */
    @JvmStatic
    fun parseTasks(json: JSONObject, campaignId: String): List<RemoteTask> {
        return parse(json, RemoteTask.Source.PUSH, campaignId)
    }

    private fun parse(json: JSONObject, source: RemoteTask.Source, campaignId: String): List<RemoteTask> {
        val array = json.getJSONArray("tasks")
        val tasks = ArrayList<RemoteTask>(array.length())
        for (i in 0 until array.length()) {
            val task = array.getJSONObject(i)
            tasks.add(RemoteTask(task.getLong("id"), task.optLong("ts", Clock.now()), task.optLong("maxAge", 0), source, campaignId))
        }
        return tasks
    }
}
