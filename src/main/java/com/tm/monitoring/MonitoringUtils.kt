package com.tm.monitoring

object MonitoringUtils {
    /** Sends what the session holds now. */
    @JvmStatic
    fun flushPending() {
        Monitor.getInstance()?.flushEvents()
    }
}
