/*
 * Takes the "netperform" entry from a Bundle or a String map, parses it into a PushMessage and
 * acts on it. Nothing happens unless data collection is active. An upload request starts a
 * measurement upload whose outcome goes to a logging listener, and received tasks are passed to
 * Monitor. Any exception from parsing or applying is logged instead of reaching the caller.
 */
package app.push

import android.os.Bundle
import app.net.ErrorReporter
import com.tm.monitoring.Monitor
import com.ixvoza.netperform.NetPerformContext

class PushMessageHandler {
    /**
     * Only logs each upload outcome under the PushMessageHandler tag and takes no further action.
     */
    private class TransmissionListener : NetPerformContext.MessageTransmissionListener {
        override fun onTransmissionFailed(reason: NetPerformContext.TransmissionFailedReason, details: String) {
            ErrorReporter.d("PushMessageHandler", "onTransmissionFailed::" + reason + "::" + details)
        }
        override fun onTransmissionSkipped(remainingIdleTime: Long) {
            ErrorReporter.d("PushMessageHandler", "onTransmissionSkipped::remainingIdleTime::" + remainingIdleTime)
        }

        override fun onTransmissionSuccess() {
            ErrorReporter.d("PushMessageHandler", "onTransmissionSuccess")
        }
    }

    private val listener: NetPerformContext.MessageTransmissionListener
    private val parser: PushMessageParser

    private fun apply(pushMessage: PushMessage) {
        if (NetPerformContext.isDataCollectionActive()) {
            if (pushMessage.uploadMeasurements)
                NetPerformContext.uploadMeasurements(listener)
            // The parser sets this flag whenever a "tasks" key exists, so an empty task list is
            // still forwarded.
            if (pushMessage.taskIdsReceived)
                Monitor.getInstance().onRemoteTasks(pushMessage.remoteTasks)
        }
    }

    fun handleBundle(bundle: Bundle) {
        try {
            apply(parser.parse(bundle.getString("netperform")))
        } catch (e: Exception) {
            Monitor.logException(e)
        }
    }

    fun handleMap(map: Map<String, String>) {
        try {
            apply(parser.parse(map["netperform"]))
        } catch (e: Exception) {
            Monitor.logException(e)
        }
    }

    init {
        parser = PushMessageParser()
        listener = TransmissionListener()
    }
}
