/*
 * Runs ping as a child process with stderr merged into its output and hands the whole text to the
 * parser; the process is kept so cancel can kill it, which also ends the blocking read.
 */
package app.sdk.speedtest.task

import android.os.Handler
import app.speedtest.PingHelper
import app.speedtest.SpeedTestConfig

/**
 * Runs the system ping with the config's arguments against target: posts 302 when it starts and
 * 304 with the parsed PingResult when it ends.
 */
class IcmpPingTask(
    private val handler: Handler,
    private val target: String,
    val mode: Mode,
    private val config: SpeedTestConfig
) : CancellableTask() {

    enum class Mode {
        ICMP_URL,
        ICMP_GATEWAY
    }

    private var process: Process? = null

    override fun run() {
        handler.sendEmptyMessage(302)
        var output: String? = null
        var errorCode = 0
        var errorMessage: String? = null
        try {
            // "-c 5  -W 2" becomes ping -c 5 -W 2 target; blank params give plain ping target.
            val command = listOf("ping") + config.pingIcmpParams.trim().split(Regex("\\s+")).filter { it.isNotEmpty() } + target
            val started = ProcessBuilder(command).redirectErrorStream(true).start()
            process = started
            output = started.inputStream.bufferedReader().readText()
            // A non-zero exit sets 505, but the output is still parsed.
            if (started.waitFor() != 0) {
                errorCode = 505
                errorMessage = "ping exit " + started.exitValue()
            }
        } catch (e: Exception) {
            errorCode = 505
            errorMessage = e.message
        }
        // After cancel, nothing is posted.
        if (!cancelled) {
            handler.obtainMessage(304, PingHelper.parsePingResult(output, target, errorCode, errorMessage)).sendToTarget()
        }
    }

    override fun cancel() {
        super.cancel()
        process?.destroy()
    }
}
