/*
 * Every accessor reads the platform through appContext, so a call made before it is set throws
 * UninitializedPropertyAccessException. The nested wrappers are singletons that look the system
 * service up again on each call. Telephony wrappers are built fresh on each call, either for the
 * default subscription or for the one in SIM slot 0 or 1. RadioInfo can ask the modem for newer
 * cell data before a measurement reads it.
 */
package app.ims

import android.Manifest
import android.app.ActivityManager
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Process
import android.telephony.CellInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import app.sdk.apps.AppUsageStats
import app.telephony.ims.TelephonyManagerWrapper
import app.device.NetworkApi
import app.wifi.NPWifiInfo

/**
 * The SDK's one facade over the platform. [appContext] is set by PlatformInitializer when Monitor
 * is created.
 */
object AndroidEnv {

    @JvmStatic
    lateinit var appContext: Context

    @JvmStatic
    fun getSdkInt(): Int = Build.VERSION.SDK_INT

    @JvmStatic
    fun getSdkVersion(): Int = getSdkInt()

    @JvmStatic
    fun sdkInt(): Int = getSdkInt()

    @JvmStatic
    fun getPackageManager(): PackageManagerWrapper = PackageManagerWrapper

    @JvmStatic
    fun getActivityManager(): ActivityManagerWrapper = ActivityManagerWrapper

    @JvmStatic
    fun getAppOps(): AppOpsManager = appContext.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager

    @JvmStatic
    fun getPermissions(): Permissions = Permissions

    @JvmStatic
    fun getAudioManager(): AudioManagerWrapper = AudioManagerWrapper

    /**
     * Wraps the default subscription's manager, not one tied to a SIM slot.
     */
    @JvmStatic
    fun getTelephonyManager(): TelephonyManagerWrapper =
        TelephonyManagerWrapper(appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)

    @JvmStatic
    fun getTelephonyManagerPrimary(): TelephonyManagerWrapper = getTelephonyManagerForSlot(0)

    @JvmStatic
    fun getTelephonyManagerSecondary(): TelephonyManagerWrapper = getTelephonyManagerForSlot(1)

    /**
     * The subscription in the given SIM slot; the default one when the slot is empty or the
     * subscriptions can't be read.
     */
    private fun getTelephonyManagerForSlot(slot: Int): TelephonyManagerWrapper {
        val tm = appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Reading subscriptions can throw SecurityException when it isn't permitted; that gives
        // null and so the default manager.
        val info = try {
            (appContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager)
                .getActiveSubscriptionInfoForSimSlotIndex(slot)
        } catch (e: SecurityException) {
            null
        }
        // For example, on a single-SIM phone slot 1 gives null, so getTelephonyManagerSecondary
        // wraps the same default manager as a plain getTelephonyManager call.
        return TelephonyManagerWrapper(if (info != null) tm.createForSubscriptionId(info.subscriptionId) else tm)
    }

    object PackageManagerWrapper {
        fun getPackageInfo(packageName: String, flags: Int): AppUsageStats.AppUsageEntry =
            AppUsageStats.AppUsageEntry(appContext.packageManager.getPackageInfo(packageName, flags))

        fun getApplicationInfo(packageName: String, flags: Int): AppUsageStats.AppUsageQuery =
            AppUsageStats.AppUsageQuery(appContext.packageManager.getApplicationInfo(packageName, flags))
    }

    object ActivityManagerWrapper {
        /**
         * The platform may return null here; that becomes an empty list, so callers can iterate
         * without a null check.
         */
        fun getRunningProcesses(): List<ActivityManager.RunningAppProcessInfo> =
            (appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses ?: emptyList()
    }

    object AudioManagerWrapper {
        /**
         * AudioManager.MODE_*: normal, ringtone, in call, in communication.
         */
        fun getAudioState(): Int = (appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode
    }

    object Permissions {
        /**
         * The check is made for this process's own pid and uid.
         */
        fun canReadPhoneState(): Boolean =
            appContext.checkPermission(Manifest.permission.READ_PHONE_STATE, Process.myPid(), Process.myUid()) ==
                PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun getWifiState(): WifiState = WifiState

    @JvmStatic
    fun getRadioInfo(): RadioInfo = RadioInfo

    object WifiState {
        /**
         * A missing WifiManager gives null rather than an exception.
         */
        val wifiInfo: WifiInfo?
            get() = (appContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?)?.connectionInfo

        /**
         * The Wi-Fi network in use, or null off Wi-Fi.
         */
        fun getCurrentNetwork(): NPWifiInfo? = if (NetworkApi.isWifi()) wifiInfo?.let { NPWifiInfo.fromWifiInfo(it) } else null
    }

    object RadioInfo {
        /**
         * Asks the modem for fresh cell info (API 29+), so that what a measurement reads is current.
         */
        fun refresh() {
            // requestCellInfoUpdate exists only from API 29, so older devices skip the refresh.
            if (getSdkInt() >= Build.VERSION_CODES.Q) {
                // A SecurityException is swallowed, so a missing permission skips the refresh
                // instead of failing the caller.
                try {
                    (appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).requestCellInfoUpdate(
                        appContext.mainExecutor,
                        object : TelephonyManager.CellInfoCallback() {
                            // The returned cells are ignored here.
                            override fun onCellInfo(cellInfo: MutableList<CellInfo>) {}
                        })
                } catch (e: SecurityException) {
                }
            }
        }
    }
}
