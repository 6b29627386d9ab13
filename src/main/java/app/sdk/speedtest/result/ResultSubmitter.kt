package app.sdk.speedtest.result

import app.json.JsonObject
import app.speedtest.trigger.ResultRecord
import com.tm.monitoring.Monitor

/**
 * Hands a run's result record to the session's stored data ("STResult"), which goes out with
 * the next upload.
 */
object ResultSubmitter {
    @JvmStatic
    fun send(record: ResultRecord) {
        val json = JsonObject()
        json.putElement("e", record)
        Monitor.getInstance()?.saveTag("STResult", json.toString())
    }
}
