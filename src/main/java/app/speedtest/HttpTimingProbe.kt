/*
 * Sends one HTTP/1.1 GET over a raw socket and records when each phase starts and stops in
 * timings. Calls must come in order: connect (DNS lookup and TCP connect), then execute (send the
 * request, read and parse the head, collect header info), then optionally readBody, then close.
 * getResult copies the counters and timings into the shared result object. Subclasses replace the
 * socket, its setup and the default port through the open hooks. The head is read into one
 * 8192-byte buffer, and body reads reuse that same buffer.
 */
package app.speedtest

import app.core.Clock
import app.net.HttpConstants
import app.net.IoUtils
import app.speedtest.timing.HttpConnectionDurations
import app.speedtest.timing.HttpConnectionResult
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * timeout is in milliseconds and applies separately to each TCP connect attempt.
 */
internal open class HttpTimingProbe @JvmOverloads constructor(private val url: URL, private val timeout: Int = 30000) {
    fun getHeaders(): HttpHeaders {
        return responseHeaders
    }

    fun getStatusCode(): Int {
        return statusCode
    }

    /**
     * Every phase writes its start and stop timestamps here; HttpsTimingProbe also records its TLS
     * handshake times here.
     */
    internal val timings: HttpConnectionDurations = HttpConnectionDurations()
    private val headerInfo: ConnectionHeaderCollector = ConnectionHeaderCollector()
    @JvmField
    val result: HttpConnectionResult = HttpConnectionResult()

    private val dateHeader: String?

    private var responseHeaders: HttpHeaders

    private var socket: Socket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null
    private val buffer: ByteArray
    private val requestBytes: ByteArray

    /**
     * bytesRead counts head and body bytes together; expectedLength is the total byte count the
     * body loop reads toward.
     */
    private var bytesRead: Int = 0
    private var expectedLength: Int = 0
    private var headerLength: Int = 0
    private var statusCode: Int = 0

    /**
     * These record how many addresses DNS returned and which one accepted the connection, for
     * getResult.
     */
    private var addressIndex = 0
    private var addressCount = 0
    private var remoteAddress: ByteArray = ByteArray(0)

    init {
        var headerVal: String?
        try {
            val sdf: SimpleDateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            sdf.setTimeZone(gmtZone)

            val now = Clock.now()
            // Two days in milliseconds (172800000). The If-Modified-Since value is the current
            // time minus two days, in GMT; if formatting fails, the header is left out.
            val offset = 2 * 24 * 60 * 60 * 1000

            headerVal = sdf.format(Date(now - offset))
        } catch (e: Exception) {
            headerVal = null
        }

        dateHeader = headerVal
        // The request bytes are built once here, so sendRequest measures only the write.
        requestBytes = buildRequest(url, dateHeader)
        buffer = ByteArray(8192)
        responseHeaders = HttpHeaders()
    } // Constuctor

    protected open fun createSocket(): Socket {
        return Socket()
    }

    protected open fun configureSocket(socket: Socket) {}

    protected open fun getDefaultPort(): Int {
        return 80
    }

    @Throws(IOException::class)
    fun connect() {
        val host = url.getHost()
        var port = url.getPort()

        // URL.getPort returns -1 when the URL has no explicit port, and the hook then supplies 80,
        // or 443 in the HTTPS subclass.
        if (port <= 0) {
            port = getDefaultPort()
        }

        result.host = host
        result.port = port

        var dnsStartTs = Clock.now() // DNS-Lookup
        timings.startTestTs = dnsStartTs

        // Throws UnknownHostException, an IOException, when the host cannot be resolved.
        val addresses = InetAddress.getAllByName(host)
        var dnsStopTs = Clock.now()
        // connectStartTs equals the DNS start, so the connect phase includes the lookup.
        timings.connectStartTs = dnsStartTs
        timings.dnsLookupStartTs = dnsStartTs
        timings.dnsLookupStopTs = dnsStopTs

        var candidate: Socket? = null
        var tcpStartTs = 0L
        var tcpStopTs = 0L

        addressCount = addresses.size
        var i = 0

        // Addresses are tried in DNS order. If three are returned and the first refuses, the
        // second is used and addressIndex becomes 1. A failure on the last address rethrows that
        // exception.
        while (i < addressCount) { // Iterate over all addresses as long as no working address is found
            candidate = createSocket()
            val addr = addresses[i]

            try {
                tcpStartTs = Clock.now()
                candidate.connect(
                    InetSocketAddress(addr, port),
                    timeout
                )
                tcpStopTs = Clock.now()
                // configureSocket runs inside the try, so an IOException from it, such as a failed
                // TLS handshake, also moves on to the next address.
                configureSocket(candidate)
                addressIndex = i
                // The raw address is 4 bytes for IPv4 and 16 for IPv6.
                remoteAddress = addr.getAddress() ?: ByteArray(0)
                break
            } catch (e: IOException) {
                val lastIndex = addresses.size - 1
                if (i == lastIndex) throw e else {
                    i++
                    // sonst nächste Adresse versuchen
                }
            }
        }

        // candidate is still null only when getAllByName returned no addresses.
        if (candidate == null) {
            throw IOException("Can't establish connection")
        }
        socket = candidate

        candidate.receiveBufferSize = 8192
        candidate.setKeepAlive(false)

        // sendRequest, readResponseHeaders and readBody use these streams with !!, so calling them
        // before connect throws.
        input = candidate.getInputStream()
        output = candidate.getOutputStream()

        timings.tcpHandshakeStartTs = tcpStartTs
        timings.tcpHandshakeStopTs = tcpStopTs
        // This is taken after the hooks have run, so the connect phase also covers the HTTPS
        // handshake.
        timings.connectStopTs = Clock.now()
    } // connect

    @Throws(IOException::class)
    fun execute() {
        sendRequest()

        readResponseHeaders()

        parseResponse()

        // Runs after parseResponse because the collector reads this probe's parsed headers through
        // getHeaders.
        headerInfo.collectFromRequest(url, this)
    }

    @Throws(IOException::class)
    fun readBody() {
        timings.readContentStartTs = Clock.now()

        // Content-Length, or 0 when it is missing or unparsable. bytesRead already counts the head
        // and its terminator, so with a 496-byte head and Content-Length 4000, reading goes on
        // until bytesRead ≥ 4500.
        expectedLength = expectedLength + responseHeaders.contentLength

        while (bytesRead < expectedLength) {
            val read = readTimed(input!!, buffer, 0, buffer.size, this)
            // Reading stops at end of stream (-1) or a zero-byte read, so a short body leaves
            // bytesRead below expectedLength.
            if (read <= 0) {
                break
            }
            bytesRead = bytesRead + read
        }
        timings.readContentStopTs = Clock.now()
    }

    fun close() {
        // An error while closing is ignored, and socket becomes null, so a second close only
        // updates finishTestTs and closes the streams quietly again.
        timings.finishTestTs = Clock.now()

        IoUtils.closeQuietly(input)
        IoUtils.closeQuietly(output)
        socket?.apply {
            try {
                close()
            } catch (e: IOException) {
            } finally {
                socket = null
            }
        }
    }

    val defaultResult: HttpConnectionResult
        get() {
            // The success case: error code 0 with an empty message.
            return getResult(0, "")
        }

    fun getResult(errorCode: Int, errorMessage: String?): HttpConnectionResult {
        result.contentLength = responseHeaders.contentLength
        result.httpCode = statusCode
        result.headerLength = headerLength
        result.byteCount = bytesRead
        result.errorCode = errorCode
        // A null message is stored as "".
        result.errorMessage = errorMessage ?: ""
        result.addressLength = addressCount
        result.addressIdx = addressIndex
        result.addressRaw = remoteAddress
        result.responseHeaders = responseHeaders
        result.headerCollector = headerInfo
        result.durations = timings

        return result
    }

//
// Internal
//
    @Throws(IOException::class)
    private fun sendRequest() {
        timings.sendRequestStartTs = Clock.now()
        output!!.write(requestBytes)
        output!!.flush()
        timings.sendRequestStopTs = Clock.now()
    }

    private fun readTimed(input: InputStream, buffer: ByteArray, offset: Int, length: Int, probe: HttpTimingProbe?): Int {
        // Each call overwrites both timestamps, so after a read loop they describe only the last
        // read.
        timings.readStreamStartTs = Clock.now()
        val read = input.read(buffer, offset, length)
        timings.readStreamStopTs = Clock.now()
        return read
    }

    @Throws(IOException::class)
    private fun readResponseHeaders(): Int {
        timings.readResponseHeaderStartTs = Clock.now()
        var len = buffer.size
        var off = 0
        var headerEnd = -1
        var read = readTimed(input!!, buffer, off, len, this)

        while (read > 0) {
            bytesRead += read
            headerEnd = indexOf(buffer, 0, bytesRead, HttpConstants.HEADER_END_CRLF)
            if (headerEnd >= 0) {
                break
            }
            off += read
            len -= read
            read = readTimed(input!!, buffer, off, len, this)
        }

        var terminatorSize = HttpConstants.HEADER_END_CRLF.size
        // If no CRLF terminator is found, it falls back to the bare-LF terminator; if neither is
        // found, it throws.
        if (headerEnd < 0) {
            terminatorSize = HttpConstants.HEADER_END_LF.size
            headerEnd = indexOf(buffer, 0, bytesRead, HttpConstants.HEADER_END_LF)
            if (headerEnd < 0) {
                throw IOException("Invalid response headers")
            }
        }

        // headerLength excludes the terminator bytes.
        headerLength = headerEnd
        // The body starts after the terminator, and readBody adds the body length to this.
        expectedLength = headerEnd + terminatorSize
        timings.readResponseHeaderStopTs = Clock.now()
        return headerEnd
    }

    private fun parseResponse() {
        timings.parseResponseHeaderStartTs = Clock.now()
        val parser = HttpResponseParser()

        // Decodes the whole buffer with the default charset. Body bytes after the head are ignored
        // because the parser stops at the first blank line.
        val headers = String(buffer)
        parser.parse(headers)

        statusCode = parser.getStatusCode()
        responseHeaders = parser.getHeaders()
        timings.parseResponseHeaderStopTs = Clock.now()
    }

    companion object {
        private val gmtZone: TimeZone = TimeZone.getTimeZone("GMT")

        /**
         * A plain byte search for needle within data[start, stop). It returns the first match
         * index or -1, and throws when start or stop falls outside data. Example: "ab\r\n\r\nx"
         * with needle "\r\n\r\n" and stop 7 gives max 3 and a match at 2.
         */
        private fun indexOf(data: ByteArray, start: Int, stop: Int, needle: ByteArray): Int {
            if (start < 0 || start > data.size || stop < 0 || stop > data.size) {
                throw IndexOutOfBoundsException()
            }
            var result = -1
            var i = start
            val max = stop - needle.size
            while (i <= max && result < 0) {
                var needleMissing = false
                for (j in needle.indices) {
                    if (needle[j] != data[i + j]) {
                        needleMissing = true
                        break
                    }
                }
                if (!needleMissing) {
                    result = i
                }
                i++
            }
            return result
        }

        /**
         * Each line ends with CRLF and a blank line closes the head. "Connection: close" has the
         * server end the connection after the response, and the Accept-Encoding line allows a
         * compressed body. Kotlin's toByteArray encodes in UTF-8.
         */
        private fun buildRequest(url: URL, ifModifiedSinceHeader: String?): ByteArray {
            val host: String? = url.getHost()
            // The path and query go on the request line; a URL without a path asks for "/".
            val path: String = url.getFile().ifEmpty { "/" }

            val builder = StringBuilder()
            builder.append("GET").append(" ").append(path).append(" HTTP/1.1").append("\r\n")

            builder.append("Accept-Encoding").append(":").append("gzip,deflate").append("\r\n")

            builder.append("Connection").append(":").append("close").append("\r\n")
            builder.append("Accept").append(":").append("*/*").append("\r\n")
            // Host carries only the host name, without a port, even when the URL names one.
            builder.append("Host").append(":").append(host).append("\r\n")

            if (ifModifiedSinceHeader != null) {
                builder.append("If-Modified-Since").append(":").append(ifModifiedSinceHeader).append("\r\n")
            }

            builder.append("\r\n")
            return builder.toString().toByteArray()
        } // buildRequest
    } // companion object
}
