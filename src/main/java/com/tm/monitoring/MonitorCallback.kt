/*
 * Receives SDK events as an event code plus one integer of detail.
 */
package com.tm.monitoring

interface MonitorCallback {
    fun onEvent(event: Int, info: Int)
}
