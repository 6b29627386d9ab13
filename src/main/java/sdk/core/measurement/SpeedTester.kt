package sdk.core.measurement

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import app.ims.AndroidEnv
import app.speedtest.RunnerListener
import app.speedtest.SpeedTestConfig
import app.speedtest.SpeedTestRunner
import com.ixvoza.netperform.speedtest.SpeedTest
import com.ixvoza.netperform.speedtest.SpeedTestListener
import com.tm.monitoring.Monitor
import sdk.core.wifi.WifiInfoProvider

/**
 * The SDK's speed test: runs a SpeedTestRunner with the SDK's speed-test config step by step, as
 * its messages say each step is done, and tells the listener the progress and the end. start
 * must be called on a thread with a Looper (the runner's messages arrive there).
 */
class SpeedTester(wifiInfoProvider: WifiInfoProvider, monitor: Monitor) : RunnerListener {
    private var runner: SpeedTestRunner? = null
    private var listener: SpeedTestListener? = null
    private var config = SpeedTestConfig()
    private var stopping = false
    private var webView: WebView? = null

    /**
     * Returns false while a run is going on.
     */
    fun start(listener: SpeedTestListener): Boolean {
        if (runner != null) {
            return false
        }
        this.listener = listener
        config = SpeedTestRunner.getSettings()
        stopping = false
        val created = SpeedTestRunner.create(AndroidEnv.appContext, config)
        runner = created
        created.setListener(this)
        created.registerListener()
        created.runStep(0)
        return true
    }

    fun stop() {
        runner?.let {
            stopping = true
            it.stop()
            it.cancel(SpeedTestListener.CancelReason.CANCELED_BY_USER)
        }
    }

    override fun onEvent(what: Int, arg1: Int, data: Bundle) {
        val current = runner ?: return
        when (what) {
            101 -> progress(SpeedTest.TaskType.DOWNLOAD, arg1, data)
            201 -> progress(SpeedTest.TaskType.UPLOAD, arg1, data)
            311 -> progress(SpeedTest.TaskType.PING_HTTP, arg1, data)
            1002 -> {
                end()
                listener?.onSkipped(SpeedTestListener.SkipReason.fromInteger(data.getInt("skippedReason")))
            }
            2 -> {
                end()
                listener?.onFinished(SpeedTestListener.CancelReason.fromInteger(data.getInt("CANCEL_REASON")), current.getOrCreateResult())
            }
        }
        if (stopping) {
            return
        }
        when (what) {
            1000 -> current.runStep(9)
            0 -> current.runStep(1)
            320 -> current.runStep(2)
            102 -> current.runStep(3)
            103 -> if (!config.isExitOnError) current.runStep(3)
            202 -> current.runStep(4)
            203 -> if (!config.isExitOnError) current.runStep(4)
            300 -> current.runStep(6)
            312 -> startWebsite(current)
            400 -> if (webView != null) {
                webView?.destroy()
                webView = null
                current.runStep(8)
            }
            709, 722, 723, 725 -> current.runStep(10)
            602 -> current.resetCancel()
        }
    }

    /**
     * The runner starts no worker for the website step: the page is loaded here, and its timing
     * client's 400 ends the step. A step that the runner skipped below its thresholds goes on at
     * once.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun startWebsite(current: SpeedTestRunner) {
        val before = current.getLastTimestamp()
        current.runStep(5)
        val url = current.getOrCreateResult().websiteUrl
        if (url.isNotEmpty()) {
            val client = current.createWebViewClient()
            webView = WebView(AndroidEnv.appContext).apply {
                settings.javaScriptEnabled = config.isWebpagesJsEnabled
                webViewClient = client
            }
            client.start()
            webView?.loadUrl(url)
        } else if (current.getLastTimestamp() != before) {
            current.runStep(8)
        }
    }

    private fun progress(task: SpeedTest.TaskType, progress: Int, data: Bundle) {
        listener?.onProgress(task, progress, data.getLong("INSTANT_MEASURE"))
    }

    private fun end() {
        runner?.apply {
            clearListener()
            unregisterListener()
        }
        runner = null
        webView?.destroy()
        webView = null
    }
}
