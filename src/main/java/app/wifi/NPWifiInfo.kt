package app.wifi

import android.annotation.SuppressLint
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.os.Build
import app.net.isSdkAtLeast
import com.tm.monitoring.Monitor

/**
 *
 * A wrapper for WifiInfo information.
 *
 */

data class NPWifiInfo(
    val SSID: String,
    val BSSID: String,
    val linkSpeed: Int,
    val networkId: Int,
    val rssi: Int,
    val maxSupportedRxLinkSpeedMbps: Int,
    val maxSupportedTxLinkSpeedMbps: Int,
    val wifiStandard: Int,
    val macAddress: String
) {
    companion object {
        @JvmStatic
        @SuppressLint("NewApi", "HardwareIds")
        fun fromWifiInfo(wifiInfo: WifiInfo) = with(wifiInfo) {
            val ssid = ssid
            // A null BSSID is stored as an empty string because the field is non-null.
            val bssid = bssid ?: ""
            val linkSpeed = linkSpeed
            val netId = networkId
            val rssi = rssi
            // These values are read only from API level R on. Older levels, or any throwable while
            // reading, give -1.
            val rxLinkSpeedMbps =
                if (isSdkAtLeast(Build.VERSION_CODES.R)) {
                    try {
                        maxSupportedRxLinkSpeedMbps
                    } catch (e: Throwable) {
                        Monitor.logThrowable(e)
                        -1
                    }
                } else -1
            val txLinkSpeedMbps =
                if (isSdkAtLeast(Build.VERSION_CODES.R)) {
                    try {
                        maxSupportedTxLinkSpeedMbps
                    } catch (e: Throwable) {
                        Monitor.logThrowable(e)
                        -1
                    }
                } else -1
            // Unlike the link speeds, the fallback here is 0 rather than -1.
            val wifiStandard =
                if (isSdkAtLeast(Build.VERSION_CODES.R)) {
                    try {
                        wifiStandard
                    } catch (e: Throwable) {
                        Monitor.logThrowable(e)
                        ScanResult.WIFI_STANDARD_UNKNOWN
                    }
                } else ScanResult.WIFI_STANDARD_UNKNOWN
            val macAddr = macAddress
            NPWifiInfo(
                ssid,
                bssid,
                linkSpeed,
                netId,
                rssi,
                rxLinkSpeedMbps,
                txLinkSpeedMbps,
                wifiStandard,
                macAddr
            )
        }
    }

}
