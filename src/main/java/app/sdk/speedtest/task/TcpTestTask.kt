package app.sdk.speedtest.task

import android.os.Handler
import app.core.Clock
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL

/**
 * Opens one TCP connection to the server and posts 320 with the connect time in ms, or null when
 * the server could not be reached.
 */
class TcpTestTask(private val handler: Handler, private val serverUrl: String) : CancellableTask() {
    override fun run() {
        var connectTime: Long? = null
        try {
            val url = URL(serverUrl)
            val port = if (url.port > 0) url.port else url.defaultPort
            Socket().use { socket ->
                val start = Clock.now()
                socket.connect(InetSocketAddress(url.host, port), 5000)
                connectTime = Clock.now() - start
            }
        } catch (e: Exception) {
        }
        if (!cancelled) {
            handler.obtainMessage(320, connectTime).sendToTarget()
        }
    }
}
