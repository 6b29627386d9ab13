package app.telephony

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
        // This event is registered on every API level; the other two are registered only from API
        // 30 with a supported telephony manager.
        startListening(32)
        if (AndroidEnv.sdkInt() >= 30 && telephonyManager.isSupported()) {
            startListening(0x2000000)
            startListening(0x8000000)
        }
    }

    override fun stopMonitoring() {
        // Mirrors startMonitoring, so each registration is undone under the same condition.
        stopListening(32)
        if (AndroidEnv.sdkInt() >= 30 && telephonyManager.isSupported()) {
            stopListening(0x2000000)
            stopListening(0x8000000)
        }
    }

    override fun onCallDisconnectCauseChanged(disconnectCause: Int, preciseDisconnectCause: Int) {
        for (listener in currentListeners()) {
            listener.onCallDisconnectCause(disconnectCause, preciseDisconnectCause, telephonyManager.subscriptionId)
        }
    }

    override fun onCallStateChanged(state: Int, phoneNumber: String?) {
        notifyCallState(state, phoneNumber)
    }

    override fun onImsCallDisconnectCauseChanged(imsReasonInfo: ImsReasonInfo) {
        for (listener in currentListeners()) {
            listener.onImsCallDisconnectCause(imsReasonInfo, telephonyManager.subscriptionId)
        }
    }
}
