/*
 * Gives the HTTP ping base URL: config.pingHttpUrl when the custom flag is set, otherwise the
 * target's own base.
 */
package app.speedtest

import app.speedtest.SpeedTestConfig

class HttpPingTarget(private val config: SpeedTestConfig, target: TargetEntry) : TargetEntry(target.id,target.name,target.url,target.type) {
    override fun getBaseUrl(): String =
        if (config.isPingHttpCustEnabled) config.pingHttpUrl else targetBaseUrl

    constructor() : this(SpeedTestConfig(), TargetEntry())
}
