/*
 * A WebViewClient that reports a page load's timing to a Handler as messages. It posts 402 with a
 * timestamp when the page starts, 403 with a timestamp when it finishes, and 507 with the error
 * code as text on a load error. start arms 509 and 400 to fire after timeout milliseconds. A
 * finish or an error cancels that timeout and posts a fresh 400 one second later.
 */
package app.speedtest

import android.graphics.Bitmap
import android.os.Handler
import android.webkit.WebView
import android.webkit.WebViewClient
import app.core.Clock
import com.tm.monitoring.Monitor

internal class WebViewTimingClient(private val handler: Handler, private val timeout: Int) : WebViewClient() {

    fun start() {
        scheduleTimeout()
    }

    private fun scheduleTimeout() {
        // Arming and cancelling both lock this object, so they cannot interleave across threads.
        synchronized(this) {
            handler.apply {
                val msg = obtainMessage(509, "web_TO:$timeout")

                sendMessageDelayed(msg, timeout.toLong())

                // This message carries the time the timeout was armed, not the time it fires.
                val timeoutMsg = obtainMessage(400, Clock.now())

                sendMessageDelayed(timeoutMsg, timeout.toLong())
            }
        }
    }

    private fun cancelTimeout() {
        synchronized(this) { handler.apply {
            // removeMessages drops every pending message with that code, including a 400 queued by
            // an earlier finish or error, before the caller posts a new one.
            removeMessages(509)
            removeMessages(400)
        } }
    }

    private fun scheduleFinishCheck() {
        // The 1000 ms delay is counted from the finish or error callback.
        handler.sendEmptyMessageDelayed(400, 1000)
    }

    override fun onPageStarted(
        view: WebView,
        url: String,
        favicon: Bitmap?
    ) {
        try {
            val now = Clock.now()
            handler.obtainMessage(402, now).sendToTarget()
        } catch (e: Exception) {
            // Failures are logged rather than passed back into the WebView callback.
            Monitor.logException(e)
        }
    }

    override fun onPageFinished(
        view: WebView,
        url: String
    ) {
        try {
            cancelTimeout()
            val now = Clock.now()
            handler.obtainMessage(403, now).sendToTarget()
            scheduleFinishCheck()
        } catch (e: Exception) {
            Monitor.logException(e)
        }
    }

    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String
    ) {
        try {
            cancelTimeout()
            // Only the numeric code is sent; description and failingUrl are not passed on.
            handler.obtainMessage(507, errorCode.toString()).sendToTarget()
            scheduleFinishCheck()
        } catch (e: Exception) {
            Monitor.logException(e)
        }
    }
}
