package app.telephony

import android.annotation.TargetApi
import android.telephony.CellIdentity
import android.telephony.PreciseDataConnectionState
import e.d.cell.CellIdentitySnapshot
import app.ims.AndroidEnv
import app.telephony.ims.TelephonyManagerWrapper

class DataConnectionMonitor(telephonyManager: TelephonyManagerWrapper) : TelephonyMonitor<DataConnectionListener>(telephonyManager) {

    /**
     * TargetApi only quiets lint; the runtime sdk check is what guards the calls.
     */
    @TargetApi(30)
    private fun subscribeDataEvents() {
        // Both events need API 30 or later and a supported telephony manager; otherwise nothing is
        // registered.
        if (AndroidEnv.sdkInt() >= 30 && telephonyManager.isSupported()) {
            startListening(0x40000000)
            startListening(4096)
        }
    }

    override fun startMonitoring() {
        subscribeDataEvents()
    }

    @TargetApi(30)
    override fun stopMonitoring() {
        // Mirrors the start condition, so only events that were registered get removed.
        if (AndroidEnv.sdkInt() >= 30 && telephonyManager.isSupported()) {
            stopListening(0x40000000)
            stopListening(4096)
        }
    }

    override fun onRegistrationFailed(cellIdentity: CellIdentity, chosenPlmn: String, domain: Int, causeCode: Int, additionalCauseCode: Int) {
        val list = currentListeners()
        for (listener in list) {
            // A snapshot is built for each listener from the same CellIdentity.
            val snapshot = CellIdentitySnapshot.fromCellIdentity(cellIdentity)
            listener.onRegistrationFailure(snapshot, chosenPlmn, domain, causeCode, additionalCauseCode, telephonyManager.subscriptionId)
        }
    }

    override fun onPreciseDataConnectionStateChanged(state: PreciseDataConnectionState) {
        val list = currentListeners()
        for (listener in list) {
            // Every listener receives the same state object.
            listener.onPreciseState(state, telephonyManager.subscriptionId)
        }
    }
}
