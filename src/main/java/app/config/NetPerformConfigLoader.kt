/*
 * Builds the active CoreConfig from an encoded config string, taken either from ConfigResolver for
 * an environment or from a file. The string goes through ConfigParser.parseJson, then parseConfig
 * checks the header OS, merges the JSON and checks the version and SDK match, throwing
 * NetPerformException when a check fails. refreshFromLocal then merges the cached remote config
 * over it when that cache carries a higher config id. appliedConfigId holds the id of the config
 * last applied and lets RemoteConfigUpdater skip older updates.
 */
package app.config

import android.content.Context
import app.net.FileHelper
import com.tm.monitoring.Monitor
import com.ixvoza.netperform.NetPerformContext.NetPerformEnvironment
import com.ixvoza.netperform.NetPerformException
import java.io.IOException
import org.json.JSONObject

object NetPerformConfigLoader {

    @JvmStatic
    var appliedConfigId: Long = 0L
        private set

    private val resolver = ConfigResolver()

    @JvmStatic
    fun loadForEnvironment(context: Context, environment: NetPerformEnvironment): CoreConfig? =
        resolver.resolve(context, environment)?.let { parseString(context, it) }

    @JvmStatic
    @Throws(IOException::class)
    fun loadFromFile(context: Context, fileName: String): CoreConfig? =
        parseString(context, FileHelper.readFile(context, fileName).decodeToString())

    private fun applyJson(context: Context, json: JSONObject): CoreConfig {
        val config = parseConfig(json)
        appliedConfigId = config.configId
        return refreshFromLocal(context, config)
    }

    @JvmStatic
    fun parseConfig(json: JSONObject): CoreConfig {
        // check header
        val version = readVersion(json)
        // The OS check runs before the merge, so a config for another platform is never merged.
        if (!isOsValid(json, version)) {
            throw NetPerformException("Invalid OS for config.")
        }
        // check version is supported
        val config = ConfigMerger().mergeInto(json)
        // The version check comes after the merge because it reads both the SDK matcher and the
        // library version from the merged config.
        if (!isVersionSupported(version, config)) {
            throw NetPerformException("Invalid config file version for NetPerform SDK")
        }
        return config
    }

    @JvmStatic
    fun isVersionSupported(version: Int, config: CoreConfig): Boolean =
        try {
            // Example: matcher 5.2 with library version 5.2.1 passes, while an empty matcher or a
            // header version of 2 fails.
            version >= 3 && run {
                val sdkMatcher = config.configSDKMatcher.trim()
                val sdkVersion = config.coreLibVersion.trim()
                sdkMatcher.isNotEmpty() && sdkVersion.startsWith(sdkMatcher)
            }
        } catch (@Suppress("SwallowedException") e: Exception) {
            Monitor.logException(e)
            false
        }

    @JvmStatic
    fun isOsValid(json: JSONObject, version: Int): Boolean =
        version >= 2 && json.optString("header.os").trim().equals("android", ignoreCase = true)

    private fun readVersion(json: JSONObject): Int = json.optInt("header.version")

    private fun parseString(context: Context, configText: String?): CoreConfig? =
        if (!configText.isNullOrEmpty()) {
            val bytes = configText.toByteArray()
            applyJson(context, ConfigParser.parseJson(bytes))
        } else {
            null
        }

    fun refreshFromLocal(context: Context, initialConfig: CoreConfig): CoreConfig {
        val cached = resolver.readCachedConfig(context)
        // A cache without core.config.id counts as -1, so it never wins against a config id of 0
        // or more.
        if (cached != null && RemoteConfigUpdater.isNewerThan(cached, initialConfig)) {
            // Merges into initialConfig itself, so the returned object is the same one that was
            // passed in.
            ConfigMerger().mergeInto(cached, initialConfig)
            appliedConfigId = initialConfig.configId
        }
        return initialConfig
    }
}
