/*
 * Saves transmission counters and performance statistics under fixed preference keys and loads
 * them back, with missing values read as zero. Saving batches both sets into one PrefsEditor that
 * is applied once. Loading performance statistics also writes back a new reset timestamp, so each
 * load changes stored state.
 */
package app.prefs

import app.core.Clock
import com.tm.monitoring.PerfStats

/**
 * Reads [PerfStats] and [TxCounters] from the shared preferences and stores them
 * with [PrefsEditor].
 */
object UsageStatsStore {

    private val lastDailyMessagePackedDelegate = PrefDelegate("KEY_LAST_DAILY_MSG_PACKED", 0L)
    @JvmStatic
    var lastDailyMessagePackedTs by lastDailyMessagePackedDelegate

    @JvmStatic
    fun saveStats(txCounters: TxCounters?, perfStats: PerfStats?) {
        if (txCounters == null && perfStats == null) return

        // Either argument may be null, and only the non-null set is written.
        PrefsEditor().apply {
            txCounters?.let {
                // The number is already masked to 16 bits by TxCounters, so for example 65536 is
                // stored as 0.
                putInt("tx.number", txCounters.number)
                putInt("tx.success", txCounters.success)
                putInt("tx.failed", txCounters.failed)
                putInt("tx.dropped", txCounters.dropped)
            }

            perfStats?.let {
                putLong("prf.lt", perfStats.lifetime)
                putLong("prf.ldrt", perfStats.lastResetTs)
                putInt("prf.ut", perfStats.usageTime)
                putInt("prf.rsa", perfStats.recordsSaved)
                putInt("prf.rsd", perfStats.recordsDeleted)
                putInt("prf.mp", perfStats.maxPackets)
                // Stored under a tx. key although it comes from PerfStats, and loadPerfStats reads
                // it back from that same key.
                putLong("tx.l.aggmp", perfStats.aggregatedMaxPackets)
            }
        }.apply()
    }

    /**
     * Missing keys read as 0, so with nothing saved all four counters start at zero.
     */
    @JvmStatic
    fun loadTxStats(): TxCounters {
        val prefs = PrefsProvider.preferences
        return TxCounters(
            prefs.getInt("tx.number", 0),
            prefs.getInt("tx.success", 0),
            prefs.getInt("tx.failed", 0),
            prefs.getInt("tx.dropped", 0)
        )
    }

    @JvmStatic
    fun loadPerfStats(): PerfStats {
        val result = PerfStats()
        val prefs = PrefsProvider.preferences
        result.lifetime = prefs.getLong("prf.lt", 0L)
        result.usageTime = prefs.getInt("prf.ut", 0)
        result.recordsSaved = prefs.getInt("prf.rsa", 0)
        result.recordsDeleted = prefs.getInt("prf.rsd", 0)
        result.maxPackets = prefs.getInt("prf.mp", 0)
        result.lastResetTs = prefs.getLong("prf.ldrt", 0L)
        result.aggregatedMaxPackets = prefs.getLong("tx.l.aggmp", 0L)

        val now = Clock.currentTime()
        // For example, a stored 5000 against a current 4000 triggers reset(), while equal times do
        // not.
        if (now < result.lastResetTs) {
            /*
             * the current time is below the previous stored timestamp
             * -> we need to reset the performance data
             */
            result.reset()
        }
        // The reset timestamp moves to now whether or not a reset happened, so the next load
        // compares against this call.
        result.lastResetTs = now
        result.markUpdated()

        // Only records saved, records deleted and the new timestamp are written back here. The
        // other fields reach storage only through saveStats.
        PrefsEditor().apply {
            putInt("prf.rsa", result.recordsSaved)
            putInt("prf.rsd", result.recordsDeleted)
            putLong("prf.ldrt", result.lastResetTs)
        }.apply()
        return result
    }
}
