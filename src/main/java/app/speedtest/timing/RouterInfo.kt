package app.speedtest.timing

import app.json.JsonObject
import app.json.JsonWritable
import app.wifi.NPWifiInfo

/**
 * What a router probe learnt about the Wi-Fi router: parse reads the router's answer.
 */
abstract class RouterInfo(network: NPWifiInfo?) : JsonWritable {
    val bssid: String = network?.BSSID ?: ""
    var manufacturer: String = ""
    var model: String = ""

    abstract fun parse(response: String?): Boolean

    override fun writeTo(json: JsonObject) {
        json.putString("bssid", bssid)
        json.putString("manufacturer", manufacturer)
        json.putString("model", model)
    }
}
