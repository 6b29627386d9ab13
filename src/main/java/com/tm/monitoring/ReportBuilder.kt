package com.tm.monitoring

import android.location.Location
import app.core.Clock
import app.device.NetworkApi
import app.json.JsonObject
import app.signal.SignalStrength

/**
 * The network, radio and location state at one phase of a measurement, as a report section
 * ("init", "pre" or "post").
 */
object ReportBuilder {

    enum class ReportPhase {
        INIT,
        PRE,
        POST
    }

    /**
     * dt is the time since startTime in ms.
     */
    @JvmStatic
    fun buildPhase(phase: ReportPhase, startTime: Long, signal: SignalStrength?, location: Location?): JsonObject {
        val state = JsonObject()
        state.putLong("dt", Clock.now() - startTime)
        state.putBoolean("wifi", NetworkApi.isWifi())
        state.putInt("nw", NetworkApi.getMobileNetworkType().networkCode)
        if (signal != null) {
            state.putInt("sig", signal.getLevel())
            state.putInt("dbm", signal.getDbm())
        }
        if (location != null) {
            state.putDouble("lat", location.latitude)
            state.putDouble("lon", location.longitude)
            state.putDouble("acc", location.accuracy.toDouble())
        }
        return JsonObject().putObject(phase.name.lowercase(), state)
    }

    @JvmStatic
    fun networkEnvironment(phase: ReportPhase, time: Long): JsonObject =
        buildPhase(phase, time, null, Monitor.getLastKnownLocation())
}
