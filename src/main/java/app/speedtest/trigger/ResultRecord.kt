/*
 * Holds one run's values as plain mutable fields that the test steps fill in, and serialises them
 * compactly in writeTo. Most groups are written as one '#'-joined string, and a reader must split
 * that string by position, so adding or reordering a field changes the stored format. Website
 * throughput is the only derived value. It is set only by updateWebsiteThroughput, which has to
 * run after the load time and data size are set.
 */
package app.speedtest.trigger

import app.json.JsonObject
import app.json.JsonWritable
import app.speedtest.timing.RouterInfo
import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod

/**
 * The results of one speed test run, as stored and submitted. Throughputs are in kbit/s, times
 * in ms, volumes in bytes; -1 means not measured.
 */
class ResultRecord(var startTime: Long, val trigger: TestTrigger) : JsonWritable {
    /**
     * When this is null, tputcalc is written as -1.
     */
    var throughputMethod: ThroughputCalculationMethod? = null
    var downloadResult = -1
    var downloadConnections = 0
    var downloadVolume = 0L
    var uploadResult = -1
    var uploadConnections = 0
    var uploadVolume = 0L
    var websiteLoadTime = -1
    var websiteDataKb = -1
    /**
     * This stays -1 until updateWebsiteThroughput is called.
     */
    var websiteThroughput = -1
        private set
    var websiteUrl = ""
    var httpPingAvg = -1
    var httpPingMin = -1
    var httpPingMax = -1
    var httpPingStdDev = -1
    var icmpPingMin = -1
    var icmpPingAvg = -1
    var icmpPingMax = -1
    var icmpPingJitter = -1
    var videoServer = -1
    var videoResolution = ""
    var videoDescription = ""
    var videoStartupTime = -1L
    var videoStallCount = -1
    var videoStallDuration = -1L
    var videoPlaybackDuration = -1L
    var videoBufferingTime = -1L
    var videoBitrate = -1
    var routerInfo: RouterInfo? = null
    var feedbackDownload = -1
    var feedbackUpload = -1
    var feedbackPing = -1
    var feedbackVideoLoad = -1
    var feedbackVideoStart = -1
    var feedbackVideoTimeToPlay = -1L
    /**
     * The coordinates default to 0.0 and are written unchanged when no position was set.
     */
    var latitude = 0.0
    var longitude = 0.0
    var samples = ""
    var isDownloadEnabled = false
    var isUploadEnabled = false
    var isHttpPingEnabled = false
    var isIcmpPingEnabled = false
    var isWebsiteEnabled = false
    var isVideoEnabled = false

    /**
     * kbit/s from the page's data and load time: 150 KB in 1200 ms give 1000.
     */
    fun updateWebsiteThroughput() {
        // A load time of zero or less, or a negative data size, gives -1. Long arithmetic keeps
        // websiteDataKb * 8000 from overflowing Int.
        websiteThroughput = if (websiteLoadTime > 0 && websiteDataKb >= 0) (websiteDataKb * 8000L / websiteLoadTime).toInt() else -1
    }

    override fun writeTo(json: JsonObject) {
        json.putLong("ts", startTime)
        json.putInt("trigger", trigger.code)
        json.putInt("tputcalc", throughputMethod?.toInteger() ?: -1)
        // Six characters, one per step, in the order download, upload, HTTP ping, ICMP ping,
        // website, video: enabling only download and video gives "100001".
        json.putString("flags", listOf(isDownloadEnabled, isUploadEnabled, isHttpPingEnabled, isIcmpPingEnabled, isWebsiteEnabled, isVideoEnabled).joinToString("") { if (it) "1" else "0" })
        // Result, connections and volume: for example "25000#4#31250000". A download that never
        // ran writes "-1#0#0".
        json.putString("dl", "$downloadResult#$downloadConnections#$downloadVolume")
        json.putString("ul", "$uploadResult#$uploadConnections#$uploadVolume")
        json.putString("web", "$websiteLoadTime#$websiteDataKb#$websiteThroughput#$websiteUrl")
        // Min comes first even though avg is declared first. HTTP's fourth slot is the standard
        // deviation, while ICMP's is the jitter.
        json.putString("pingHttp", "$httpPingMin#$httpPingAvg#$httpPingMax#$httpPingStdDev")
        json.putString("pingIcmp", "$icmpPingMin#$icmpPingAvg#$icmpPingMax#$icmpPingJitter")
        // Nine fields, with resolution and description as text placed before the numeric ones.
        json.putString("video", "$videoServer#$videoResolution#$videoDescription#$videoStartupTime#$videoStallCount#" +
                "$videoStallDuration#$videoPlaybackDuration#$videoBufferingTime#$videoBitrate")
        json.putString("fbk", "$feedbackDownload#$feedbackUpload#$feedbackPing#$feedbackVideoLoad#$feedbackVideoStart#$feedbackVideoTimeToPlay")
        json.putDouble("lat", latitude)
        json.putDouble("lon", longitude)
        json.putString("samples", samples)
        // The router object is written only when a probe set it.
        routerInfo?.let { json.putElement("router", it) }
    }
}
