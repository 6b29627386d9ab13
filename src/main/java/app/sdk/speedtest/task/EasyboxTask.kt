package app.sdk.speedtest.task

import android.os.Handler

/**
 * Asks the gateway's IAD web interface for its start page and posts 98 with the answer, or null
 * when there is none.
 */
class EasyboxTask(private val handler: Handler, private val gateway: String) : CancellableTask() {
    override fun run() {
        val response = RouterQuery.get("http://$gateway/")
        if (!cancelled) {
            handler.obtainMessage(98, response).sendToTarget()
        }
    }
}
