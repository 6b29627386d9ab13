package sdk.core.wifi

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import app.ims.AndroidEnv

/**
 * The current Wi-Fi connection.
 */
class WifiInfoProvider private constructor() {

    fun getWifiInfo(): WifiInfo? =
        (AndroidEnv.appContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?)?.connectionInfo

    companion object {
        private val instance = WifiInfoProvider()

        @JvmStatic
        fun getInstance() = instance
    }
}
