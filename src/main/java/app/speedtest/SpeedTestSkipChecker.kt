/*
 * Decides whether a speed test should be skipped by running an ordered chain of checks on the
 * target server, the current connection and the config, and returning the first matching reason,
 * or NONE. The order sets priority. An unavailable server is reported before any network reason.
 * Wi-Fi and mobile blocks come before roaming, and roaming comes before the mobile network class
 * and type exclusions.
 */
package app.speedtest

import app.device.NetworkApi
import com.ixvoza.netperform.speedtest.SpeedTestListener

object SpeedTestSkipChecker {

    @JvmStatic
    fun checkSkipReason(defaultTarget: TargetEntry, config: SpeedTestConfig): SpeedTestListener.SkipReason {
        return if (this.isServerUnavailable(defaultTarget)) {
            SpeedTestListener.SkipReason.SERVER_NOT_AVAILABLE
        } else if (this.isWifiBlocked(config)) {
            SpeedTestListener.SkipReason.CANNOT_RUN_IN_WIFI
        } else if (this.isMobileBlocked(config)) {
            SpeedTestListener.SkipReason.CANNOT_RUN_IN_MOBILE
        } else if (this.isRoamingBlocked(config)) {
            SpeedTestListener.SkipReason.IN_ROAMING
        } else if (this.isMobileNetworkClassBlocked(config)) {
            SpeedTestListener.SkipReason.CANNOT_RUN_ON_MOBILE_NETWORK_CLASS
        } else if (this.isMobileNetworkTypeBlocked(config)) {
            SpeedTestListener.SkipReason.CANNOT_RUN_ON_MOBILE_NETWORK_TYPE
        } else {
            SpeedTestListener.SkipReason.NONE
        }
    }

    private fun isWifiBlocked(config: SpeedTestConfig): Boolean {
        return NetworkApi.isWifi() && !config.isRunWifi
    }

    private fun isServerUnavailable(defaultTarget: TargetEntry): Boolean {
        return !defaultTarget.isAvailable()
    }

    private fun isMobileBlocked(config: SpeedTestConfig): Boolean {
        return NetworkApi.isMobile() && !config.isRunMobile
    }

    private fun isRoamingBlocked(config: SpeedTestConfig): Boolean {
        var blocked = false
        // Roaming only counts on a mobile connection; on Wi-Fi this check never blocks.
        if (NetworkApi.isMobile()) {
            blocked = NetworkApi.isRoaming() && !config.isRunRoaming
        }
        return blocked
    }

    private fun isMobileNetworkClassBlocked(config: SpeedTestConfig): Boolean {
        // Unlike the roaming check, there is no isMobile test here, so the result depends on what
        // getMobileNetworkType reports on any connection.
        return config.excludedClasses.contains(NetworkApi.getMobileNetworkType().networkClass);
    }

    private fun isMobileNetworkTypeBlocked(config: SpeedTestConfig): Boolean {
        return config.excludedSubtypes.contains(NetworkApi.getMobileNetworkType().networkType);
    }
}
