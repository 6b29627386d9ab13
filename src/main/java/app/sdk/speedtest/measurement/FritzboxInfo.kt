/*
 * Fills manufacturer and model from the first matching tags of a UPnP device description; success
 * depends only on a model being found.
 */
package app.sdk.speedtest.measurement

import app.speedtest.timing.RouterInfo
import app.wifi.NPWifiInfo

/**
 * Router info from the UPnP device description (FRITZ!Box type routers).
 */
class FritzboxInfo(network: NPWifiInfo?) : RouterInfo(network) {

    override fun parse(response: String?): Boolean {
        if (response.isNullOrEmpty()) {
            return false
        }
        manufacturer = tag(response, "manufacturer")
        model = tag(response, "modelName")
        return model.isNotEmpty()
    }

    /**
     * A plain regex with no XML parser: a tag with attributes or nested elements does not match
     * and gives an empty string.
     */
    private fun tag(xml: String, name: String): String =
        Regex("<$name>([^<]*)</$name>").find(xml)?.groupValues?.get(1)?.trim() ?: ""
}
