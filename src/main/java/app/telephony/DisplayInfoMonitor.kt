/*
 * Turns display info changes into DisplayInfoRecord objects and hands them to every registered
 * DisplayInfoListener with the manager's subscription id. Monitoring runs only on API level R or
 * newer.
 */
package app.telephony

import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyDisplayInfo
import app.ims.AndroidEnv
import app.telephony.ims.TelephonyManagerWrapper
import app.service.DisplayInfoRecord
import com.tm.monitoring.Monitor

class DisplayInfoMonitor(telephonyManager: TelephonyManagerWrapper) : TelephonyMonitor<DisplayInfoListener>(telephonyManager) {

    private fun notifyDisplayInfo(info: TelephonyDisplayInfo) {
        for (listener in currentListeners()) {
            // fromDisplayInfo is called once per listener, each time from the same info.
            val record = DisplayInfoRecord.fromDisplayInfo(info)
            listener.onDisplayInfo(record, telephonyManager.subscriptionId)
        }
    }

    override fun startMonitoring() {
        // Here either the phone state permission or a supported manager is enough, whereas the
        // other monitors require the manager to be supported.
        if (AndroidEnv.sdkInt() >= Build.VERSION_CODES.R && (Monitor.getPermissionStatus().hasPhoneStatePermission() || telephonyManager.isSupported())) {
            startListening(PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED)
        }
    }

    override fun stopMonitoring() {
        if (AndroidEnv.sdkInt() >= Build.VERSION_CODES.R && (Monitor.getPermissionStatus().hasPhoneStatePermission() || telephonyManager.isSupported())) {
            stopListening(PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED)
        }
    }

    override fun onDisplayInfoChanged(telephonyDisplayInfo: TelephonyDisplayInfo) {
        notifyDisplayInfo(telephonyDisplayInfo)
    }
}
