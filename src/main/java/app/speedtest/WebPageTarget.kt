package app.speedtest

import app.speedtest.SpeedTestConfig

class WebPageTarget(private val stConfiguration: SpeedTestConfig,target: TargetEntry) : TargetEntry(target.id,target.name,target.url,target.type) {
    /**
     * A custom page wins; otherwise the first configured page sits between slashes, and an empty
     * base or page list yields "".
     */
    override fun getBaseUrl(): String =
        if (stConfiguration.isWebCustEa) stConfiguration.webCust else if (
                targetBaseUrl.isNotEmpty() && stConfiguration.webpages.isNotEmpty()
        ) targetBaseUrl + "/" + stConfiguration.webpages[0] + "/" else ""

    constructor() : this(SpeedTestConfig(), TargetEntry())
}
