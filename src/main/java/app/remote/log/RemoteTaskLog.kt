/*
 * Records each processed remote task as a JSON tag through the monitoring singleton, and registers
 * itself as a trace header on first use. log builds one entry holding the task's timestamps, max
 * age, id, processed flag, source code and campaign id, nests it under key "e", and saves it under
 * the tag name. The header reports a name and version, but its content builder yields null.
 */
package app.remote.log

import app.json.JsonObject
import sdk.core.dispatch.remote.RemoteTask
import com.tm.monitoring.Monitor
import com.tm.monitoring.TraceHeader

/**
 *
 * Simple logger for processed remote tasks
 *
 */
object RemoteTaskLog : TraceHeader {

    /**
     * Runs on first access to the object, so even the first log call happens after the header is
     * registered.
     */
    init {
        Monitor.getInstance().addHeader(this)
    }

    @JvmStatic
    fun log(task: RemoteTask, processed: Boolean) {
        Monitor.getInstance().saveTag("RemoteTaskLog", buildEntry(task, processed).toString())
    }

    override fun getVersion(): String {
        return "v{1}"
    }

    override fun getName(): String {
        return "RemoteTaskLog"
    }

    private fun buildEntry(task: RemoteTask, processed: Boolean) : JsonObject {
        val root = JsonObject()
        val e = JsonObject()

        // Both timestamps are stored as strings, while maxAge and id are stored as numbers.
        e.putLongAsString("ts", task.getTimestamp())
        e.putLongAsString("tsLastProc", task.getLastProcessedTimestamp())
        e.putLong("maxAge", task.getMaxAge())
        e.putLong("id", task.getId())
        e.putBoolean("processed", processed)
        e.putInt("source", task.getSource().getCode())
        e.putString("campaignId", task.getCampaignId())

        root.putObject("e", e)

        return root
    }

    private object RemoteTaskDefaultReport : TraceHeader.ContentBuilder {
        override fun build(): StringBuilder? {
            return null
        }
    }

    override fun getContent(): TraceHeader.ContentBuilder {
        return RemoteTaskDefaultReport
    }
}
