package app.sdk.speedtest.measurement

import app.speedtest.timing.RouterInfo
import app.wifi.NPWifiInfo

/**
 * Router info from the start page of the router's IAD web interface (EasyBox type routers).
 */
class EasyboxInfo(network: NPWifiInfo?) : RouterInfo(network) {

    override fun parse(response: String?): Boolean {
        if (response.isNullOrEmpty()) {
            return false
        }
        model = Regex("EasyBox[ -]?\\w*", RegexOption.IGNORE_CASE).find(response)?.value?.trim() ?: ""
        return model.isNotEmpty()
    }
}
