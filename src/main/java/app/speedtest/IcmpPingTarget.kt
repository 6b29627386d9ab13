/*
 * Yields the ICMP ping address by passing the custom or target URL through PingHelper.extractHost,
 * with an empty string when that returns null.
 */
package app.speedtest

import app.speedtest.SpeedTestConfig

class IcmpPingTarget(private val config: SpeedTestConfig, target: TargetEntry) : TargetEntry(target.id,target.name,target.url,target.type) {
    override fun getBaseUrl(): String =
        PingHelper.extractHost(
            if (config.isPingIcmpCustEnabled) config.pingIcmpUrl else targetBaseUrl
        ) ?: ""

    constructor() : this(SpeedTestConfig(), TargetEntry())
}
