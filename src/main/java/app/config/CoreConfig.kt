package app.config

import app.monitor.events.DataConfig
import app.speedtest.SpeedTestConfig
import com.tm.monitoring.LicenseCheck
import permissions.FeatureFlags

/**
 * The SDK's configuration: the typed entries of [defaults] as the config file sets them, the
 * feature flags ("core.permissions"), the speed-test settings ("core.st.config") and the call data
 * runs' conditions.
 */
class CoreConfig {

    enum class DataType { STRING, BOOLEAN, INT, LONG, DOUBLE, STRING_ARRAY }

    private val values = HashMap<String, Any>()

    val featureFlags = FeatureFlags()

    val speedTestConfig = SpeedTestConfig()

    /** The call data runs' conditions ("core.auto.data.*", "core.data.battlimit"). */
    val dataConfig = DataConfig()

    val configId: Long get() = values[KEY_CONFIG_ID] as Long? ?: 0L

    val configSDKMatcher: String get() = values[KEY_SDK_MATCHER] as String? ?: ""

    val configsUrl: String get() = values[KEY_CONFIGS_URL] as String? ?: ""

    val isOptInAuto: Boolean get() = values[KEY_OPT_IN_AUTO] as Boolean? ?: false

    val localPrefsName: String get() = values[KEY_PREFS_NAME] as String? ?: "netperform_prefs"

    /** The version of this SDK, which the config's SDK matcher must fit. */
    val coreLibVersion: String get() = LicenseCheck.VERSION_NAME

    fun put(key: String, value: String) { values[key] = value }

    fun put(key: String, value: Boolean) { values[key] = value }

    fun put(key: String, value: Int) { values[key] = value }

    fun put(key: String, value: Long) { values[key] = value }

    fun put(key: String, value: Double) { values[key] = value }

    fun put(key: String, value: Array<String>) { values[key] = value }

    companion object {
        const val KEY_CONFIG_ID = "core.config.id"
        const val KEY_SDK_MATCHER = "core.config.sdk.matcher"
        const val KEY_CONFIGS_URL = "core.configs.url"
        const val KEY_OPT_IN_AUTO = "core.optin.auto"
        const val KEY_PREFS_NAME = "core.prefs.name"

        @JvmField
        val defaults: Map<String, DataType> = mapOf(
            KEY_CONFIG_ID to DataType.LONG,
            KEY_SDK_MATCHER to DataType.STRING,
            KEY_CONFIGS_URL to DataType.STRING,
            KEY_OPT_IN_AUTO to DataType.BOOLEAN,
            KEY_PREFS_NAME to DataType.STRING,
        )
    }
}
