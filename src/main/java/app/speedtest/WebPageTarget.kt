package app.speedtest

import app.speedtest.SpeedTestConfig

class WebPageTarget(private val config: SpeedTestConfig,target: TargetEntry) : TargetEntry(target.id,target.name,target.url,target.type) {
    /**
     * A custom page wins; otherwise the first configured page sits between slashes, and an empty
     * base or page list yields "".
     */
    override fun getBaseUrl(): String =
        if (config.isWebCustEa) config.webCust else if (
                targetBaseUrl.isNotEmpty() && config.webpages.isNotEmpty()
        ) targetBaseUrl + "/" + config.webpages[0] + "/" else ""

    constructor() : this(SpeedTestConfig(), TargetEntry())
}
