/*
 * Single-method source of raw config bytes by numeric id, or null when unavailable.
 */
package app.config

fun interface ConfigRepository {
    fun loadConfigBytes(configId: Long): ByteArray?
}
