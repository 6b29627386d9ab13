package app.speedtest

import app.device.NetworkApi as NetworkAPI
import com.ixvoza.netperform.speedtest.SpeedTestListener

object SpeedTestSkipChecker {

    @JvmStatic
    fun checkSkipReason(defaultTarget: TargetEntry, stConfiguration: SpeedTestConfig): SpeedTestListener.SkipReason {
        return if (this.isServerUnavailable(defaultTarget)) {
            SpeedTestListener.SkipReason.SERVER_NOT_AVAILABLE
        } else if (this.isWifiBlocked(stConfiguration)) {
            SpeedTestListener.SkipReason.CANNOT_RUN_IN_WIFI
        } else if (this.isMobileBlocked(stConfiguration)) {
            SpeedTestListener.SkipReason.CANNOT_RUN_IN_MOBILE
        } else if (this.isRoaming(stConfiguration)) {
            SpeedTestListener.SkipReason.IN_ROAMING
        } else if (this.isMobileNetworkClassBlocked(stConfiguration)) {
            SpeedTestListener.SkipReason.CANNOT_RUN_ON_MOBILE_NETWORK_CLASS
        } else if (this.isMobileNetworkTypeBlocked(stConfiguration)) {
            SpeedTestListener.SkipReason.CANNOT_RUN_ON_MOBILE_NETWORK_TYPE
        } else {
            SpeedTestListener.SkipReason.NONE
        }
    }

    private fun isWifiBlocked(stConfiguration: SpeedTestConfig): Boolean {
        return NetworkAPI.isWifi() && !stConfiguration.isRunWifi
    }

    private fun isServerUnavailable(defaultTarget: TargetEntry): Boolean {
        return !defaultTarget.isAvailable()
    }

    private fun isMobileBlocked(stConfiguration: SpeedTestConfig): Boolean {
        return NetworkAPI.isMobile() && !stConfiguration.isRunMobile
    }

    private fun isRoaming(stConfiguration: SpeedTestConfig): Boolean {
        var blocked = false
        // Roaming only blocks the test on a mobile connection; on Wi-Fi it is ignored.
        if (NetworkAPI.isMobile()) {
            blocked = NetworkAPI.isRoaming() && !stConfiguration.isRunRoaming
        }
        return blocked
    }

    private fun isMobileNetworkClassBlocked(stConfiguration: SpeedTestConfig): Boolean {
        // Unlike roaming, the class and subtype exclusions are checked without testing for a
        // mobile connection.
        return stConfiguration.excludedClasses.contains(NetworkAPI.getNetworkTypeRO().networkClass);
    }

    private fun isMobileNetworkTypeBlocked(stConfiguration: SpeedTestConfig): Boolean {
        return stConfiguration.excludedSubtypes.contains(NetworkAPI.getNetworkTypeRO().networkType);
    }
}
