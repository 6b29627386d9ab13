/*
 * On start, logs the reason under the configuration category when tmsTrace is set, then asks
 * Monitor's state manager for a heartbeat, doing nothing if there is none.
 */
package sdk.core.usage

import app.net.Diagnostics
import com.tm.monitoring.Monitor

/**
 * Runs the SDK's heartbeat when an alarm starts it.
 */
class Scheduler(private val tmsTrace: Boolean, monitor: Monitor) {

    enum class StartReason { OnStartFromScheduler, OnStartScheduledAfterReboot }

    fun start(reason: StartReason) {
        if (tmsTrace) Diagnostics.Logger.log(Diagnostics.Logger.LogCategory.CONFIGURATION, "Scheduler start: $reason")
        Monitor.getStateManager()?.heartbeat()
    }
}
