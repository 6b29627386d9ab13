package app.sdk.speedtest.task

import android.os.Handler

/**
 * Asks the gateway for its UPnP device description (port 49000) and posts 99 with the answer,
 * or null when there is none.
 */
class FritzboxTask(private val handler: Handler, private val gateway: String) : CancellableTask() {
    override fun run() {
        val response = RouterQuery.get("http://$gateway:49000/igddesc.xml")
        if (!cancelled) {
            handler.obtainMessage(99, response).sendToTarget()
        }
    }
}
