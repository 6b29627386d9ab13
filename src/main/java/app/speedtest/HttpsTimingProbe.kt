/*
 * Adapts HttpTimingProbe to TLS. Sockets come from the platform's default SSLSocketFactory, the
 * default port becomes 443, and every connected socket runs an explicit handshake. The handshake's
 * start and completion times are stored in timings.
 */
package app.speedtest

import app.core.Clock
import java.io.IOException
import java.net.Socket
import java.net.URL
import javax.net.ssl.HandshakeCompletedEvent
import javax.net.ssl.HandshakeCompletedListener
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

internal class HttpsTimingProbe : HttpTimingProbe {
    constructor(url: URL) : super(url)

    constructor(url: URL, timeout: Int) : super(url, timeout)

    override fun createSocket(): Socket {
        return SSLSocketFactory.getDefault().createSocket()
    }

    override fun getDefaultPort(): Int {
        return 443
    }

    override fun configureSocket(socket: Socket) {
        try {
            (socket as SSLSocket).addHandshakeCompletedListener(object : HandshakeCompletedListener {
                override fun handshakeCompleted(event: HandshakeCompletedEvent) {
                    // The completion listener stamps the stop time when the handshake finishes.
                    timings.sslHandshakeStopTs = Clock.now()
                }
            })
            timings.sslHandshakeStartTs = Clock.now()
            // startHandshake blocks until the handshake is done. Any failure, including a socket
            // that is not an SSLSocket, is rethrown as IOException so connect tries the next
            // address.
            socket.startHandshake()
        } catch (e: Exception) {
            throw IOException("Can't establish connection")
        }
    } // configureSocket
}
