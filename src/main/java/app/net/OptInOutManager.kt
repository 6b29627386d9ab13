package app.net

import app.core.Clock
import app.json.JsonObject
import app.time.TimeUtil
import app.prefs.DataTransferStats
import app.upload.OptOutCallback
import com.tm.monitoring.Monitor
import com.tm.monitoring.VersionListener

/**
 *
 * Handles opt-in/out functionality.
 */
class OptInOutManager : VersionListener {

    /**
     * Opts in when no choice is stored yet and the configuration enables automatic opt-in.
     */
    fun initIfUnknown() {
        if (readState() == OptInOutState.UNKNOWN && Monitor.getSdkConfig().isOptInAuto) {
            optIn()
        }
    }

    fun sendOptOut(callback: OptOutCallback? = null) {
        Monitor.getInstance().logEventWithCallback(
            createEvent(OptInOutState.OPT_OUT, 0L, Clock.now()),
            callback
        )
        // Resetting to -1 lets a later recordOptIn log a fresh opt-in event.
        DataTransferStats.setOptInTimestamp(-1L)
    }

    fun optIn() {
        // UNKNOWN also counts as not opted in, so this writes OPT_IN from either OPT_OUT or
        // UNKNOWN.
        if (!hasOptedIn()) {
            DataTransferStats.setOptInOutState(OptInOutState.OPT_IN.value)
        }
    }

    fun optOut() {
        // A stored OPT_OUT or UNKNOWN state is left unchanged.
        if (hasOptedIn()) {
            DataTransferStats.setOptInOutState(OptInOutState.OPT_OUT.value)
        }
    }

    override fun onVersionUpdate(from: Int, to: Int) {
        // Installs upgrading from before version 724 get a timestamp now, so recordOptIn will not
        // log an opt-in for them.
        if (from < 724) {
            // mark the opt-in as already recorded
            DataTransferStats.setOptInTimestamp(Clock.now())
        }
    }

    /**
     * Logs an opt-in event and stores its time, if no opt-in time has been stored yet.
     */
    fun recordOptIn() {
        // A negative timestamp means no opt-in has been recorded yet.
        if (DataTransferStats.getOptInTimestamp() < 0L) {
            val now = Clock.now()
            Monitor.getInstance().logEvent(createEvent(OptInOutState.OPT_IN, now, 0L))
            DataTransferStats.setOptInTimestamp(now)
        }
    }

    fun reportOptOutDefault() {
        sendOptOut()
    }

    companion object {

        @JvmStatic
        fun isOptedIn(): Boolean {
            return hasOptedIn()
        }

        private fun createEvent(state: OptInOutState, start: Long, end: Long): JsonObject =
            JsonObject().apply {
                // Stored as "OptInOut" with the state value, start and end joined by "|".
                putDelimited(
                    "OptInOut", "|", listOf(
                        state.value, TimeUtil.describe(start), TimeUtil.describe(end)
                    )
                )
            }

        private fun readState(): OptInOutState {
            return when (DataTransferStats.getOptedIn()) {
                // A null stored value means no choice has been made yet.
                null -> OptInOutState.UNKNOWN
                true -> OptInOutState.OPT_IN
                false -> OptInOutState.OPT_OUT
            }
        }

        fun hasOptedIn(): Boolean {
            return DataTransferStats.getOptedIn() == true
        }
    }

    private enum class OptInOutState(val value: Int) {
        OPT_IN(1),
        OPT_OUT(0),
        UNKNOWN(-1);
    }
}
