/*
 * Receives service-state snapshots with their subscription id.
 */
package app.telephony

import app.service.ServiceStateSnapshot

interface ServiceStateListener {
    fun onServiceStateChanged(serviceState: ServiceStateSnapshot, subscriptionId: Int)
}
