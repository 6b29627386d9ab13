/*
 * Copies values from a parsed JSON config into a CoreConfig. mergeInto first hands the whole
 * object to dataConfig, then walks every key: two fixed keys go to the feature-flag and speed-test
 * sections, keys listed in CoreConfig.defaults are converted by their declared data type in
 * applyEntry, keys dataConfig has are skipped, and any other key without the "header." prefix is
 * logged as unknown. An exception on one key is reported to Monitor and the loop goes on, so one
 * bad value does not stop the other keys from being merged.
 */
package app.config

import app.config.CoreConfig.DataType.BOOLEAN
import app.config.CoreConfig.DataType.DOUBLE
import app.config.CoreConfig.DataType.INT
import app.config.CoreConfig.DataType.LONG
import app.config.CoreConfig.DataType.STRING
import app.config.CoreConfig.DataType.STRING_ARRAY
import app.net.Diagnostics.Logger
import app.net.Diagnostics.Logger.LogCategory
import app.net.Tools
import com.tm.monitoring.Monitor
import org.json.JSONObject

class ConfigMerger {


    /**
     * Reads the configuration into the given or a new configuration object.
     *
     * @param json the raw config file
     * @param config if a configuration is supplied, it will be used. If not supplied,
     * a new one will be created.
     * @return the read configuration
     */
    fun mergeInto(
        json: JSONObject,
        config: CoreConfig = CoreConfig(),
    ): CoreConfig {
        // dataConfig reads its own keys from the whole object first, and the loop below then skips
        // every key for which dataConfig.has is true.
        config.dataConfig.load(json)
        for (key in json.keys()) {
            try {
                // Branches are tried in order, so the two fixed section keys are handled here even
                // if they also appear in CoreConfig.defaults.
                when {
                    key == "core.permissions" -> {
                        config.featureFlags.applyConfig(json.getJSONObject(key))
                    }
                    key == "core.st.config" -> {
                        config.speedTestConfig.fromJson(json.getJSONObject(key))
                    }
                    CoreConfig.defaults.containsKey(key) ->
                        applyEntry(key, config, json)

                    // read by dataConfig.load above
                    config.dataConfig.has(key) -> Unit

                    // Header keys such as header.version and header.os are read by the loader
                    // rather than here, so they pass silently.
                    !key.startsWith("header.") ->
                        Logger.log(
                            LogCategory.CONFIGURATION, "Found unknown key: $key.")
                }
            } catch (@Suppress("SwallowedException") exception: Exception) {
                // A wrong JSON type for a key makes its getter throw before put, so that entry
                // keeps whatever value config already had.
                Monitor.logException(exception)
            }
        }
        return config
    }

    @Suppress("LongMethod")
    private fun applyEntry(
        key: String,
        config: CoreConfig,
        json: JSONObject
    ) {
        when (CoreConfig.defaults[key]) {
            STRING -> {
                config.put(key, json.getString(key))
            }
            BOOLEAN -> {
                // Booleans are stored as numbers in the JSON: 0 gives false and any other number,
                // e.g. 1 or -1, gives true; a non-numeric value throws and is caught in mergeInto.
                config.put(key, json.getInt(key) != 0)
            }
            INT -> {
                config.put(key, json.getInt(key))
            }
            LONG -> {
                config.put(key, json.getLong(key))
            }
            DOUBLE -> {
                config.put(key, json.getDouble(key))
            }
            STRING_ARRAY -> {
                // The value is stored only when optStringArray returns non-null; otherwise the
                // existing value stays.
                Tools.optStringArray(json, key, null)?.run {
                    config.put(key, this)
                }
            }
            else ->
                Logger.log(
                    LogCategory.CONFIGURATION,
                    "Found unknown data type in config: ${CoreConfig.defaults[key]}.")
        }
    }
}
