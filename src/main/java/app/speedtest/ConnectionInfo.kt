/*
 * Describes the active network for a speed test. connectionType is 1 for Wi-Fi and 0 otherwise. On
 * Wi-Fi, name is the SSID, but only when the feature flag allows it. On mobile, name is the
 * operator name and networkCode is filled. Fields that create does not fill keep their defaults,
 * so networkCode stays -1 on Wi-Fi.
 */
package app.speedtest

import app.device.NetworkApi
import app.ims.AndroidEnv
import app.network.MobileNetworkType
import com.tm.monitoring.Monitor

internal class ConnectionInfo {

    var connectionType: Int = -1
    var networkCode: Int = -1
    var name: String = ""

    companion object {
        @JvmStatic
        fun create(isWifi: Boolean): ConnectionInfo {
            val info = ConnectionInfo()
            info.connectionType = if (isWifi) 1 else 0

            if (isWifi) {
                info.name = if (Monitor.getFeatureFlags().isWifiSsidEnabled) wifiSsid else ""
            } else {
                val networkInfo: MobileNetworkType = NetworkApi.getMobileNetworkType()
                info.networkCode = networkInfo.networkCode
                info.name = NetworkApi.getMobileInfo(AndroidEnv.appContext).operatorName
            }

            return info
        }

        private val wifiSsid: String
            get() {
                val wifiInfo = AndroidEnv.getWifiState().wifiInfo
                // Gives "" when no Wi-Fi info is available; otherwise the SSID is returned exactly
                // as the platform reports it.
                return wifiInfo?.ssid ?: ""
            }
    }
}
