/*
 * Receives display info records tagged with a subscription id.
 */
package app.telephony

import app.service.DisplayInfoRecord

interface DisplayInfoListener {
    fun onDisplayInfo(record: DisplayInfoRecord, subscriptionId: Int)
}
