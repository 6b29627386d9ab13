package app.telephony

import android.telephony.ims.ImsReasonInfo
import app.ims.AndroidEnv
import app.telephony.ims.TelephonyManagerWrapper

class ImsMonitor(telephonyManager: TelephonyManagerWrapper) : TelephonyMonitor<ImsListener>(telephonyManager) {

    private fun notifyImsEvent(first: Int, second: String?) {
        for (listener in currentListeners()) {
            listener.onImsEvent(first, second, telephonyManager.subscriptionId)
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

    override fun onImsStatusChanged(first: Int, second: Int) {
        for (listener in currentListeners()) {
            listener.onImsStatus(first, second, telephonyManager.subscriptionId)
        }
    }

    override fun onImsEventReceived(first: Int, second: String?) {
        notifyImsEvent(first, second)
    }

    override fun onImsReasonChanged(imsReasonInfo: ImsReasonInfo) {
        for (listener in currentListeners()) {
            listener.onImsReason(imsReasonInfo, telephonyManager.subscriptionId)
        }
    }
}
