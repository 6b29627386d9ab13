package app.device

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.provider.Settings
import android.telephony.TelephonyManager
import app.ims.AndroidEnv
import app.network.MobileNetworkType

/**
 * The device's connectivity as the SDK reads it: active network, radio, roaming, Wi-Fi gateway.
 */
@Suppress("DEPRECATION")
object NetworkApi {

    class MobileInfo(val operatorName: String)

    private fun connectivity(): ConnectivityManager? {
        return AndroidEnv.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    }

    private fun telephony(): TelephonyManager? {
        return AndroidEnv.appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
    }

    /**
     * The active network when it is connected, or also while it connects when
     * includeConnecting is true; null otherwise.
     */
    @JvmStatic
    fun getNetworkInfo(includeConnecting: Boolean): NetworkInfo? {
        val info = connectivity()?.activeNetworkInfo ?: return null
        return if (info.isConnected || (includeConnecting && info.isConnectedOrConnecting)) info else null
    }

    @JvmStatic
    fun isConnected(): Boolean {
        return getNetworkInfo(false) != null
    }

    @JvmStatic
    @JvmOverloads
    fun isMobile(includeConnecting: Boolean = false): Boolean {
        return getNetworkInfo(includeConnecting)?.type == ConnectivityManager.TYPE_MOBILE
    }

    @JvmStatic
    fun isWifi(): Boolean {
        return getNetworkInfo(false)?.type == ConnectivityManager.TYPE_WIFI
    }

    @JvmStatic
    fun isRoaming(): Boolean {
        return telephony()?.isNetworkRoaming ?: false
    }

    /**
     * The radio is on unless airplane mode is.
     */
    @JvmStatic
    fun isRadioOn(): Boolean {
        return Settings.Global.getInt(AndroidEnv.appContext.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 0
    }

    /**
     * The mobile network type of the active connection; NETWORK_TYPE_UNKNOWN off mobile.
     */
    @JvmStatic
    fun getMobileNetworkType(): MobileNetworkType {
        val info = getNetworkInfo(false)
        val code = if (info != null && info.type == ConnectivityManager.TYPE_MOBILE) info.subtype else TelephonyManager.NETWORK_TYPE_UNKNOWN
        return MobileNetworkType(code)
    }

    @JvmStatic
    fun getMobileInfo(context: Context): MobileInfo {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        return MobileInfo(tm?.networkOperatorName ?: "")
    }

    /**
     * The Wi-Fi gateway as dotted IPv4 text, "" without Wi-Fi.
     */
    @JvmStatic
    fun getGateway(): String {
        val wifi = AndroidEnv.appContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        val gateway = wifi?.dhcpInfo?.gateway ?: 0
        if (gateway == 0) {
            return ""
        }
        return "${gateway and 0xff}.${gateway shr 8 and 0xff}.${gateway shr 16 and 0xff}.${gateway shr 24 and 0xff}"
    }
}
