/*
 * Wraps the platform MmTel IMS manager for one subscription behind the ImsCapabilities interface.
 * Each getter and callback registration goes through withMmTel, which checks the SDK level and the
 * phone-state permission on every call and then asks resolveMmTelManager for a manager that is
 * looked up once and cached. When any of these checks fails, getters return a fixed default and
 * registrations do nothing.
 */
package app.ims

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.ims.ImsManager
import android.telephony.ims.ImsMmTelManager
import android.telephony.ims.RegistrationManager
import app.telephony.ims.ImsCapabilities
import com.tm.monitoring.Monitor

import java.util.concurrent.Executor

/**
 * The default subscription id is the invalid one, so an instance built with only a context gives
 * defaults everywhere; createForSubscription builds one bound to a real id.
 */
@SuppressLint("MissingPermission")
class ImsMmTelWrapper @JvmOverloads constructor(private val context: Context, private val subscriptionId: Int = SubscriptionManager.INVALID_SUBSCRIPTION_ID) : ImsCapabilities {
    /**
     * Cached after the first successful lookup; it stays null while the lookup fails or the id is
     * invalid, so the lookup is tried again on the next call.
     */
    private var mmTelManager: ImsMmTelManager? = null

    /**
     * -1 is returned when no manager can be reached, which is below the platform's non-negative
     * Wi-Fi mode constants.
     */
    @TargetApi(Build.VERSION_CODES.R)
    override fun getVoWiFiModeSetting(): Int =
            withMmTel(-1) { it.voWiFiModeSetting }

    /**
     * Like the other boolean getters, this returns false both when the setting is off and when no
     * manager is available, so callers cannot tell the two apart.
     */
    @TargetApi(Build.VERSION_CODES.R)
    override fun isVoWiFiSettingEnabled(): Boolean =
            withMmTel(false) { it.isVoWiFiSettingEnabled }

    @TargetApi(Build.VERSION_CODES.R)
    override fun isVtSettingEnabled(): Boolean =
            withMmTel(false) { it.isVtSettingEnabled }

    @TargetApi(Build.VERSION_CODES.R)
    override fun isAdvancedCallingSettingEnabled(): Boolean =
            withMmTel(false) { it.isAdvancedCallingSettingEnabled }

    @TargetApi(Build.VERSION_CODES.R)
    override fun isTtyOverVolteEnabled(): Boolean =
            withMmTel(false) { it.isTtyOverVolteEnabled }

    @TargetApi(Build.VERSION_CODES.R)
    override fun isVoWiFiRoamingSettingEnabled(): Boolean =
            withMmTel(false) { it.isVoWiFiRoamingSettingEnabled }

    /**
     * The registration is skipped without notice when the SDK, permission or subscription checks
     * fail; an exception thrown by the platform call itself is not caught here.
     */
    @TargetApi(Build.VERSION_CODES.R)
    override fun registerRegistrationCallback(executor: Executor, callback: RegistrationManager.RegistrationCallback) {
        withMmTel {
            it.registerImsRegistrationCallback(executor, callback)
        }
    }

    @TargetApi(Build.VERSION_CODES.R)
    override fun registerCapabilityCallback(executor: Executor, callback: ImsMmTelManager.CapabilityCallback) {
        withMmTel {
            it.registerMmTelCapabilityCallback(executor, callback)
        }
    }

    /**
     * Uses the same checks as registration, judged at the time of this call, so it is skipped
     * whenever they fail then.
     */
    @TargetApi(Build.VERSION_CODES.R)
    override fun unregisterCapabilityCallback(callback: ImsMmTelManager.CapabilityCallback) {
        withMmTel {
            it.unregisterMmTelCapabilityCallback(callback)
        }
    }

    @TargetApi(Build.VERSION_CODES.R)
    override fun unregisterRegistrationCallback(callback: RegistrationManager.RegistrationCallback) {
        withMmTel {
            it.unregisterImsRegistrationCallback(callback)
        }
    }

    /**
     * Returns a new wrapper with its own empty cache rather than reusing this instance's manager.
     */
    override fun createForSubscription(context: Context, subscriptionId: Int): ImsCapabilities {
        return createWrapper(context, subscriptionId)
    }

    fun createWrapper(context: Context, subscriptionId: Int): ImsMmTelWrapper =
            ImsMmTelWrapper(context, subscriptionId)

    /**
     * Applies [callback] to the subscription's MmTel manager when it is usable,
     * otherwise returns [defaultValue].
     */
    @TargetApi(Build.VERSION_CODES.R)
    private fun <T> withMmTel(defaultValue: T, callback: (ImsMmTelManager) -> T): T {
        // The checks run on every call rather than once, so a permission granted later takes
        // effect without building a new wrapper.
        if (AndroidEnv.getSdkVersion() >= Build.VERSION_CODES.R && AndroidEnv.getPermissions().canReadPhoneState()) {
            val mmTel = resolveMmTelManager()
            if (mmTel != null) {
                return callback(mmTel)
            }
        }
        return defaultValue
    }

    @TargetApi(Build.VERSION_CODES.R)
    private fun withMmTel(callback: (ImsMmTelManager) -> Unit) {
        if (AndroidEnv.getSdkVersion() >= Build.VERSION_CODES.R && AndroidEnv.getPermissions().canReadPhoneState()) {
            val mmTel = resolveMmTelManager()
            if (mmTel != null) {
                callback(mmTel)
            }
        }
    }

    private fun resolveMmTelManager(): ImsMmTelManager? {
        // An invalid id, such as the constructor default, skips the lookup and returns the cached
        // value, which is then null.
        if (mmTelManager == null && AndroidEnv.getSdkVersion() >= Build.VERSION_CODES.R && SubscriptionManager.isValidSubscriptionId(subscriptionId)) {
            mmTelManager = fetchMmTelManager(subscriptionId)
        }
        return mmTelManager
    }

    @SuppressLint("SystemServiceDetected")
    private fun fetchMmTelManager(subscriptionId: Int): ImsMmTelManager? {
        // Any exception from the service lookup or the cast is logged and turned into null, so
        // callers fall back to their defaults.
        return try {
            val manager = context.getSystemService(Context.TELEPHONY_IMS_SERVICE) as ImsManager
            manager.getImsMmTelManager(subscriptionId)
        } catch (t: Exception) {
            Monitor.logException(t)
            null
        }
    }
}
