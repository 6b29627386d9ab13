/*
 * Times HTTP requests one after another, picking a TLS or plain probe by the URL scheme; each
 * probe is closed and turned into a result even when its request throws.
 */
package app.sdk.speedtest.task

import android.os.Handler
import app.speedtest.ConnectionResultList
import app.speedtest.HttpTimingProbe
import app.speedtest.HttpsTimingProbe
import java.net.URL

/**
 * Sends count timed GETs to url one after another, adding each result to results. Posts 311
 * (progress, last delay, average delay) after each request and 312 when done.
 */
internal class HttpPingTask(
    private val handler: Handler,
    private val results: ConnectionResultList,
    private val url: String,
    private val count: Int,
    private val timeout: Int
) : CancellableTask() {

    override fun run() {
        // Cleared first, so a rerun never mixes in the previous run's results.
        results.getResults().clear()
        var total = 0
        for (i in 0 until count) {
            if (cancelled) {
                break
            }
            val result = try {
                val target = URL(url)
                val probe = if ("https" == target.protocol) HttpsTimingProbe(target, timeout) else HttpTimingProbe(target, timeout)
                try {
                    probe.connect()
                    probe.execute()
                    probe.readBody()
                    probe.close()
                    // Any 2xx or 3xx status gives error 0 and any other status gives 503, with the
                    // code in the message.
                    probe.getResult(if (probe.getStatusCode() in 200..399) 0 else 503, "HTTP " + probe.getStatusCode())
                } catch (e: Exception) {
                    probe.close()
                    probe.getResult(503, e.message)
                }
            } catch (e: Exception) {
                null
            } ?: break
            results.addResult(result)
            total += result.latency
            // With count 4, the second request sends progress 50 and total / 2 as the average.
            handler.obtainMessage(311, intArrayOf((i + 1) * 100 / count, result.latency, total / (i + 1))).sendToTarget()
        }
        handler.sendEmptyMessage(312)
    }
}
