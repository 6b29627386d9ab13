/*
 * Tracks running speed tests, each with an expiry time, and tells listeners when the set becomes
 * non-empty or empty.
 */
package app.telephony

import app.core.Clock
import app.speedtest.SpeedTestRunner
import java.util.ArrayList
import java.util.LinkedHashMap

class SpeedometerRegistry {
    private val expiryTimes = LinkedHashMap<SpeedTestRunner, Long>()
    private val listeners = ArrayList<SpeedometerListener>()

    private fun computeExpiry(speedometer: SpeedTestRunner): Long {
        // Adds getEstimatedDurationSec() * 1000 to Clock.now(). For example, 30 gives now + 30000.
        return Clock.now() + speedometer.getEstimatedDurationSec() * 1000
    }

    @Synchronized
    fun addListener(listener: SpeedometerListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    @Synchronized
    fun register(speedometer: SpeedTestRunner) {
        expiryTimes.put(speedometer, computeExpiry(speedometer))
        // Size is also 1 after the put when the only registered runner registers again; that
        // refreshes its expiry and calls onStart again.
        if (expiryTimes.size == 1) {
            synchronized(listeners) {
                listeners.iterator().forEach { it.onStart() }
            }
        }
    }

    @Synchronized
    fun pruneExpired(): Boolean {
        val now = Clock.now()
        // Entries whose expiry is before now are dropped without calling onStop; the result says
        // whether any test remains.
        expiryTimes.entries.removeAll { it.value < now }
        return expiryTimes.isNotEmpty()
    }

    @Synchronized
    fun clear() {
        listeners.clear()
        expiryTimes.clear()
    }

    @Synchronized
    fun unregister(speedometer: SpeedTestRunner) {
        expiryTimes.remove(speedometer)
        // This is also true when the runner was never registered and the map was already empty, so
        // onStop still fires.
        if (expiryTimes.isEmpty()) {
            synchronized(listeners) {
                listeners.iterator().forEach { it.onStop() }
            }
        }
    }
}
