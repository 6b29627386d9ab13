package sdk.core.tracking

import app.prefs.UsageStatsStore
import com.tm.monitoring.Monitor

/**
 * Holds the session tracker, which keeps the SDK's usage counters up to date.
 */
class TrackerCache {
    class SessionTracker {
        /** Adds the time since the last flush to the counters and stores them. */
        fun flush() {
            val stats = Monitor.getPerfStats() ?: return
            stats.refresh()
            UsageStatsStore.saveStats(null, stats)
        }
    }
}
