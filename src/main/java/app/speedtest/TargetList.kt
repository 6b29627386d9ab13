package app.speedtest

import android.os.Bundle
import app.json.JsonObject
import app.json.JsonWritable

/**
 * The targets of a run, built from the config's server list: the first server is the server
 * target, and each task's target is built on it.
 */
class TargetList(private val config: SpeedTestConfig) : JsonWritable {

    private var entries: List<TargetEntry> = emptyList()

    var serverTarget: TargetEntry = TargetEntry()
        private set

    init {
        refresh()
    }

    fun refresh() {
        entries = config.urls.map { TargetEntry.parse(it) }
        serverTarget = entries.firstOrNull() ?: TargetEntry()
    }

    /**
     * Takes a new server list ("urls", in the config's form) and rebuilds the targets.
     */
    fun update(data: Bundle) {
        val urls = data.getStringArray("urls") ?: return
        config.urls = urls
        refresh()
    }

    fun getDownloadTarget(): DownlinkTarget = DownlinkTarget(config, serverTarget)

    fun getUploadTarget(): UploadTarget = UploadTarget(config, serverTarget)

    fun getHttpPingTarget(): HttpPingTarget = HttpPingTarget(config, serverTarget)

    fun getIcmpPingTarget(): IcmpPingTarget = IcmpPingTarget(config, serverTarget)

    fun getWebsiteTarget(): WebPageTarget = WebPageTarget(config, serverTarget)

    override fun writeTo(json: JsonObject) {
        json.putElements("t", entries)
    }
}
