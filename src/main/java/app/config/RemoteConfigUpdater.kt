/*
 * Fetches a config by id through the repository and, when its core.config.id is higher than the
 * current config's, replaces the cached file and merges it in through
 * NetPerformConfigLoader.refreshFromLocal. As a MonitorCallback, every event deletes that cached
 * file.
 */
package app.config

import android.content.Context
import app.net.FileHelper
import com.tm.monitoring.MonitorCallback
import org.json.JSONObject

class RemoteConfigUpdater(private val repository: ConfigRepository,
                          private val context: Context,
                          private val config: CoreConfig) : MonitorCallback {

    companion object {
        private fun readConfigId(remoteConfig: JSONObject): Long =
            remoteConfig.optLong("core.config.id", -1L)

        fun isNewerThan(remoteConfig: JSONObject, config: CoreConfig): Boolean =
            readConfigId(remoteConfig) > config.configId
    }

    fun applyIfNewer(configId: Long) {
        // Ids at or below the last applied id are skipped without a fetch.
        if (configId <= NetPerformConfigLoader.appliedConfigId) return
        val bytes = repository.loadConfigBytes(configId) ?: return
        val remote = ConfigParser.parseJson(bytes)
        if (isNewerThan(remote, config)) {
            FileHelper.deleteFile(context, "ro_core_rem.cfg")
            // The raw encoded bytes are stored, not the parsed JSON, because readCachedConfig
            // parses the file again with parseJson.
            FileHelper.writeFile(bytes, "ro_core_rem.cfg", Context.MODE_PRIVATE)
            NetPerformConfigLoader.refreshFromLocal(context, config)
        }
    }

    override fun onEvent(event: Int, info: Int) {
        // Ignores event and info; every event clears the cache.
        FileHelper.deleteFile(context, "ro_core_rem.cfg")
    }

}
