package app.core

import android.os.SystemClock

/**
 * The SDK's one clock: wall time in ms and time since boot in ms.
 */
object Clock {
    private val startTime = System.currentTimeMillis()

    @JvmStatic
    fun now(): Long = System.currentTimeMillis()

    @JvmStatic
    fun currentTimeMillis(): Long = now()

    @JvmStatic
    fun currentTime(): Long = now()

    @JvmStatic
    fun uptime(): Long = SystemClock.elapsedRealtime()

    @JvmStatic
    fun elapsedRealtime(): Long = uptime()

    /** Wall time at which this process first used the clock. */
    @JvmStatic
    fun startTime(): Long = startTime
}
