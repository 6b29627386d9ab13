package app.speedtest

import com.app.speedtest.STUtils
import app.speedtest.SpeedTestConfig

class IcmpPingTarget(private val stConfiguration: SpeedTestConfig, target: TargetEntry) : TargetEntry(target.id,target.name,target.url,target.type) {
    /**
     * ICMP pings a host, not a URL, so only the host part of the chosen URL is returned.
     */
    override fun getBaseUrl(): String =
        STUtils.extractHost(
            if (stConfiguration.pingIcmpCustEnabled) stConfiguration.pingIcmpUrl else targetBaseUrl
        )

    constructor() : this(SpeedTestConfig(), TargetEntry())
}
