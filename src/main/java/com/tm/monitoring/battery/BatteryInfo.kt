package com.tm.monitoring.battery

/**
 * A battery reading: BatteryManager's plugged, level (percent) and status values.
 */
class BatteryInfo(private val plugged: Int, private val level: Int, private val state: Int) {
    fun getPlugged() = plugged

    fun getLevel() = level

    fun getState() = state
}
