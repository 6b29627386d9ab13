package com.tm.monitoring

import android.os.SystemClock
import app.core.Clock

/**
 * The SDK's own usage counters, kept in its preferences (UsageStatsStore).
 */
class PerfStats {
    var lifetime = 0L
    var lastResetTs = 0L
    var usageTime = 0
    var recordsSaved = 0
    var recordsDeleted = 0
    var maxPackets = 0
    var aggregatedMaxPackets = 0L
    private var restarts = 0
    private var deviceRestarts = 0
    private var lastUpdate = 0L

    fun reset() {
        lifetime = 0L
        usageTime = 0
        recordsSaved = 0
        recordsDeleted = 0
        maxPackets = 0
        aggregatedMaxPackets = 0L
    }

    /** Counts this load as a restart of the app, and of the device when it booted since the last one. */
    fun markUpdated() {
        val now = Clock.now()
        restarts++
        if (lastUpdate > 0 && now - SystemClock.elapsedRealtime() > lastUpdate) deviceRestarts++
        lastUpdate = now
    }

    /** Adds the time since the last update to the lifetime. */
    fun refresh() {
        val now = Clock.now()
        if (lastUpdate > 0 && now > lastUpdate) lifetime += now - lastUpdate
        lastUpdate = now
    }

    fun getUptime(): Long = lifetime

    fun getRestarts(): Int = restarts

    fun getDeviceRestarts(): Int = deviceRestarts
}
