package app.config

/**
 * The configs built into the SDK, by scrambled package name. This build holds none.
 */
class ConfigStore private constructor() {
    val entries: Map<String, ConfigEntry> = emptyMap()

    class ConfigEntry(val prodConfig: String?, val preProdConfig: String?)

    companion object {
        @JvmField
        val instance = ConfigStore()
    }
}
