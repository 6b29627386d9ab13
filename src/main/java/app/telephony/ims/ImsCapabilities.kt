/*
 * Describes per-subscription IMS access built on Android's telephony IMS types. It reads the
 * VoWiFi mode and roaming settings, video, advanced calling and TTY-over-VoLTE flags, and
 * registers for capability and registration updates.
 */
package app.telephony.ims

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.telephony.ims.ImsMmTelManager
import android.telephony.ims.RegistrationManager
import java.util.concurrent.Executor

/**
 * All members carry TargetApi(Build.VERSION_CODES.R), which only silences lint; callers must
 * confirm the device runs API 30 or later before using any of them.
 */
public interface ImsCapabilities {
    @TargetApi(Build.VERSION_CODES.R)
    fun getVoWiFiModeSetting(): Int
    @TargetApi(Build.VERSION_CODES.R)
    fun isVoWiFiSettingEnabled(): Boolean
    @TargetApi(Build.VERSION_CODES.R)
    fun isVtSettingEnabled(): Boolean
    @TargetApi(Build.VERSION_CODES.R)
    fun isAdvancedCallingSettingEnabled(): Boolean
    @TargetApi(Build.VERSION_CODES.R)
    fun isTtyOverVolteEnabled(): Boolean
    @TargetApi(Build.VERSION_CODES.R)
    fun isVoWiFiRoamingSettingEnabled(): Boolean

    /**
     * Builds another ImsCapabilities for the given subscription id; the settings readers on the
     * returned instance are the ones that concern that subscription.
     */
    @TargetApi(Build.VERSION_CODES.R)
    public fun createForSubscription(context: Context, subscriptionId: Int): ImsCapabilities

    /**
     * Each callback is registered together with an Executor and later unregistered by passing the
     * same callback object, so callers must keep that object to remove it.
     */
    @TargetApi(Build.VERSION_CODES.R)
    public fun registerCapabilityCallback(executor: Executor, callback: ImsMmTelManager.CapabilityCallback)

    @TargetApi(Build.VERSION_CODES.R)
    public fun unregisterCapabilityCallback(callback: ImsMmTelManager.CapabilityCallback)

    @TargetApi(Build.VERSION_CODES.R)
    public fun registerRegistrationCallback(executor: Executor, callback: RegistrationManager.RegistrationCallback)

    @TargetApi(Build.VERSION_CODES.R)
    public fun unregisterRegistrationCallback(callback: RegistrationManager.RegistrationCallback)
}
