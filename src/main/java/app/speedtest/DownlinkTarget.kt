/*
 * Picks a download server base and a test file path suited to the current network, and joins them
 * into downloadUrl without adding any separator.
 */
package app.speedtest

import app.device.NetworkApi
import app.network.MobileNetworkType.Generation
import app.speedtest.SpeedTestConfig

class DownlinkTarget(private val config: SpeedTestConfig,target: TargetEntry) : TargetEntry(target.id,target.name,target.url,target.type) {
    override fun getBaseUrl(): String =
        if (config.isDlCustEnabled) config.dlCustUrl else targetBaseUrl

    val fileUrl: String
        get() = if (NetworkApi.isWifi()) {
            config.dlFileWifi
        } else when (NetworkApi.getMobileNetworkType().networkClass) {
            Generation.CLASS_2G, Generation.CLASS_3G -> config.dlFileCell2g3g
            Generation.CLASS_4G, Generation.CLASS_5G -> config.dlFileCell4g5g
            else -> config.dlFileCell4g5g
        }

    val downloadUrl: String
        get() = getBaseUrl() + fileUrl

    constructor() : this(SpeedTestConfig(), TargetEntry())

}
