/*
 * Reads a config by id from configsUrl plus the id plus ".cfg", e.g. id 42 gives configsUrl
 * followed by 42.cfg.
 */
package app.config

import app.net.Tools

class FileConfigRepository(private val config: CoreConfig) : ConfigRepository {
    override fun loadConfigBytes(configId: Long): ByteArray? =
        Tools.readFileBytes(config.configsUrl + configId + ".cfg")
}
