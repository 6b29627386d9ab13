/*
 * Receives registration failures and precise data connection states, each tagged with a
 * subscription id.
 */
package app.telephony

import android.telephony.PreciseDataConnectionState
import e.d.cell.CellIdentitySnapshot

interface DataConnectionListener {
    fun onRegistrationFailure(cellIdentity: CellIdentitySnapshot, chosenPlmn: String, domain: Int, causeCode: Int, additionalCauseCode: Int, subscriptionId: Int)
    fun onPreciseState(state: PreciseDataConnectionState, subscriptionId: Int)
}
