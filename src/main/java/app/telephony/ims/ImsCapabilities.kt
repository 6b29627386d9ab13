package app.telephony.ims

import android.annotation.TargetApi
import android.content.Context
import android.telephony.ims.ImsMmTelManager
import android.telephony.ims.RegistrationManager
import java.util.concurrent.Executor

/**
 * All members carry TargetApi(30), which only silences lint; callers must confirm the device runs
 * API 30 or later before using any of them.
 */
public interface ImsCapabilities {
    @TargetApi(30)
    fun getVoWiFiModeSetting(): Int
    @TargetApi(30)
    fun isVoWiFiSettingEnabled(): Boolean
    @TargetApi(30)
    fun isVtSettingEnabled(): Boolean
    @TargetApi(30)
    fun isAdvancedCallingSettingEnabled(): Boolean
    @TargetApi(30)
    fun isTtyOverVolteEnabled(): Boolean
    @TargetApi(30)
    fun isVoWiFiRoamingSettingEnabled(): Boolean

    @TargetApi(30)
    public fun createForSubscription(context: Context, subscriptionId: Int): ImsCapabilities

    @TargetApi(30)
    public fun registerCapabilityCallback(executor: Executor, callback: ImsMmTelManager.CapabilityCallback)

    /**
     * Pass the same callback object that was given to the register call.
     */
    @TargetApi(30)
    public fun unregisterCapabilityCallback(callback: ImsMmTelManager.CapabilityCallback)

    @TargetApi(30)
    public fun registerRegistrationCallback(executor: Executor, callback: RegistrationManager.RegistrationCallback)

    @TargetApi(30)
    public fun unregisterRegistrationCallback(callback: RegistrationManager.RegistrationCallback)
}
