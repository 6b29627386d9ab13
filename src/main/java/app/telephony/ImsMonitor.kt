/*
 * Relays call state changes to every registered ImsListener, and on newer devices call and IMS
 * disconnect causes as well, adding the manager's subscription id. Call state is watched on any
 * API level. Both disconnect-cause subscriptions need API level R and a supported manager, and
 * stopMonitoring mirrors the same split.
 */
package app.telephony

import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.ims.ImsReasonInfo
import app.ims.AndroidEnv
import app.telephony.ims.TelephonyManagerWrapper

class ImsMonitor(telephonyManager: TelephonyManagerWrapper) : TelephonyMonitor<ImsListener>(telephonyManager) {

    private fun notifyCallState(state: Int, phoneNumber: String?) {
        for (listener in currentListeners()) {
            listener.onCallState(state, phoneNumber, telephonyManager.subscriptionId)
        }
    }

    override fun startMonitoring() {
        // Call state is requested with no version or support check, so it is asked for on every
        // device.
        startListening(PhoneStateListener.LISTEN_CALL_STATE)
        if (AndroidEnv.sdkInt() >= Build.VERSION_CODES.R && telephonyManager.isSupported()) {
            startListening(PhoneStateListener.LISTEN_CALL_DISCONNECT_CAUSES)
            startListening(PhoneStateListener.LISTEN_IMS_CALL_DISCONNECT_CAUSES)
        }
    }

    override fun stopMonitoring() {
        stopListening(PhoneStateListener.LISTEN_CALL_STATE)
        // Uses the same test as startMonitoring, so the disconnect-cause subscriptions are dropped
        // only where they were added.
        if (AndroidEnv.sdkInt() >= Build.VERSION_CODES.R && telephonyManager.isSupported()) {
            stopListening(PhoneStateListener.LISTEN_CALL_DISCONNECT_CAUSES)
            stopListening(PhoneStateListener.LISTEN_IMS_CALL_DISCONNECT_CAUSES)
        }
    }

    override fun onCallDisconnectCauseChanged(disconnectCause: Int, preciseDisconnectCause: Int) {
        for (listener in currentListeners()) {
            listener.onCallDisconnectCause(disconnectCause, preciseDisconnectCause, telephonyManager.subscriptionId)
        }
    }

    /**
     * phoneNumber may be null and is passed on unchanged.
     */
    override fun onCallStateChanged(state: Int, phoneNumber: String?) {
        notifyCallState(state, phoneNumber)
    }

    override fun onImsCallDisconnectCauseChanged(imsReasonInfo: ImsReasonInfo) {
        for (listener in currentListeners()) {
            listener.onImsCallDisconnectCause(imsReasonInfo, telephonyManager.subscriptionId)
        }
    }
}
