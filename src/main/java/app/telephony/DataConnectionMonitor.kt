/*
 * Forwards registration-failure and precise data connection events to every registered
 * DataConnectionListener and adds the subscription id of the wrapped telephony manager.
 * startMonitoring and stopMonitoring subscribe and unsubscribe both event types together. They act
 * only on API level R or newer and only when the manager is supported, so on older devices neither
 * callback is subscribed.
 */
package app.telephony

import android.annotation.TargetApi
import android.os.Build
import android.telephony.CellIdentity
import android.telephony.PhoneStateListener
import android.telephony.PreciseDataConnectionState
import e.d.cell.CellIdentitySnapshot
import app.ims.AndroidEnv
import app.telephony.ims.TelephonyManagerWrapper

class DataConnectionMonitor(telephonyManager: TelephonyManagerWrapper) : TelephonyMonitor<DataConnectionListener>(telephonyManager) {

    @TargetApi(Build.VERSION_CODES.R)
    private fun subscribeDataEvents() {
        if (AndroidEnv.sdkInt() >= Build.VERSION_CODES.R && telephonyManager.isSupported()) {
            startListening(PhoneStateListener.LISTEN_REGISTRATION_FAILURE)
            startListening(PhoneStateListener.LISTEN_PRECISE_DATA_CONNECTION_STATE)
        }
    }

    override fun startMonitoring() {
        subscribeDataEvents()
    }

    @TargetApi(Build.VERSION_CODES.R)
    override fun stopMonitoring() {
        // Uses the same test as subscribeDataEvents, so stop unsubscribes only under the
        // conditions in which start subscribed.
        if (AndroidEnv.sdkInt() >= Build.VERSION_CODES.R && telephonyManager.isSupported()) {
            stopListening(PhoneStateListener.LISTEN_REGISTRATION_FAILURE)
            stopListening(PhoneStateListener.LISTEN_PRECISE_DATA_CONNECTION_STATE)
        }
    }

    /**
     * CellIdentitySnapshot.fromCellIdentity is called once per listener, and the subscription id
     * is read again for each listener.
     */
    override fun onRegistrationFailed(cellIdentity: CellIdentity, chosenPlmn: String, domain: Int, causeCode: Int, additionalCauseCode: Int) {
        for (listener in currentListeners()) {
            val snapshot = CellIdentitySnapshot.fromCellIdentity(cellIdentity)
            listener.onRegistrationFailure(snapshot, chosenPlmn, domain, causeCode, additionalCauseCode, telephonyManager.subscriptionId)
        }
    }

    override fun onPreciseDataConnectionStateChanged(state: PreciseDataConnectionState) {
        for (listener in currentListeners()) {
            listener.onPreciseState(state, telephonyManager.subscriptionId)
        }
    }
}
