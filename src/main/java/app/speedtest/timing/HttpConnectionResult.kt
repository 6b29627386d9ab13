/*
 * Records the outcome of one HTTP connection: status and size counters, error code and message,
 * host, port, raw address bytes, response headers, a header collector and phase timings. The
 * fields are mutable and are filled in by whoever runs the connection. toJson turns them into a
 * versioned JSON document, and equals and hashCode compare every field by content.
 */
package app.speedtest.timing

import app.json.JsonObject
import app.speedtest.ConnectionHeaderCollector
import app.speedtest.HttpHeaders
import java.net.InetAddress
import java.util.Arrays

/**
 * httpCode, contentLength, headerLength, byteCount and port start at -1, and errorCode starts at
 * 0. Because toJson adds an error object only for a positive errorCode, the defaults produce none.
 */
internal class HttpConnectionResult(
    var httpCode: Int = -1,
    var contentLength: Int = -1,
    var headerLength: Int = -1,
    var byteCount: Int = -1,
    var errorCode: Int = 0,
    var addressLength: Int = 0,
    var addressIdx: Int = 0,
    var errorMessage: String = "",
    var host: String = "",
    var addressRaw: ByteArray = ByteArray(0),
    var responseHeaders: HttpHeaders = HttpHeaders(),
    var headerCollector: ConnectionHeaderCollector = ConnectionHeaderCollector(),
    var durations: HttpConnectionDurations = HttpConnectionDurations(),
    var port: Int = -1
) {

    /**
     * Reads the TCP handshake time from durations, while latency below exposes the total time.
     * Both are narrowed with toInt.
     */
    val duration: Int
        get() = durations.getTcpHandshakeDuration().toInt()

    val latency: Int
        get() = durations.getTotalDuration().toInt()

    /**
     * Adds the version and values to root, then the error object when there is one, then the
     * timings via durations.writeTo. The header collector's JSON is merged into the same root
     * last, just before serializing.
     */
    fun toJson(): String {
        val root = JsonObject()
        root.putInt("v", 3)
        val values = JsonObject()
        values.putInt("httpStatusCode", httpCode)
        // Content length and type come from the parsed responseHeaders. This class's own
        // contentLength field is not written here.
        values.putInt("contentLength", responseHeaders.contentLength)
        values.putString("contentType", responseHeaders.contentType)
        values.putInt("headerLength", headerLength)
        values.putInt("bytCount", byteCount)
        values.putInt("addressLength", addressLength)
        values.putInt("addressIdx", addressIdx)
        values.putString("host", host)
        values.putInt("port", port)
        try {
            // getByAddress accepts only 4- or 16-byte arrays. With the default empty addressRaw it
            // throws, the exception is swallowed, and values gets no addressRaw key.
            val address = InetAddress.getByAddress(addressRaw)
            values.putString("addressRaw", address.hostAddress)
        } catch (ignored: Exception) {
        }

        root.putObject("values", values)
        if (errorCode > 0) {
            val error = JsonObject()
            error.putInt("code", errorCode)
            // Curly braces are stripped from the message, so "bad {x}" is written as "bad x".
            error.putString("msg", errorMessage.replace("{", "").replace("}", ""))
            root.putObject("error", error)
        }

        durations.writeTo(root)

        val logJson = headerCollector.toJson()

        root.merge(logJson)

        return root.toString()
    }

    override fun toString(): String {
        return "HttpConnectionResult(" +
                "httpCode=" + httpCode +
                ", contentLength=" + contentLength +
                ", headerLength=" + headerLength +
                ", byteCount=" + byteCount +
                ", errorCode=" + errorCode +
                ", addressLength=" + addressLength +
                ", addressIdx=" + addressIdx +
                ", errorMessage=" + errorMessage +
                ", host=" + host +
                ", addressRaw=" + Arrays.toString(addressRaw) +
                ", responseHeaders=" + responseHeaders +
                ", headerCollector=" + headerCollector +
                ", durations=" + durations +
                ", port=" + port +
                ")"
    }

    /**
     * Compares every constructor field. addressRaw uses contentEquals because arrays otherwise
     * compare by identity.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is HttpConnectionResult) {
            return false
        }

        return httpCode == other.httpCode &&
                contentLength == other.contentLength &&
                headerLength == other.headerLength &&
                byteCount == other.byteCount &&
                errorCode == other.errorCode &&
                addressLength == other.addressLength &&
                addressIdx == other.addressIdx &&
                errorMessage == other.errorMessage &&
                host == other.host &&
                addressRaw.contentEquals(other.addressRaw) &&
                responseHeaders == other.responseHeaders &&
                headerCollector == other.headerCollector &&
                durations == other.durations &&
                port == other.port
    }

    /**
     * Folds the same fields as equals with multiplier 31. It uses contentHashCode for addressRaw
     * so that equal byte contents give equal hashes.
     */
    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + httpCode
        result = 31 * result + contentLength
        result = 31 * result + headerLength
        result = 31 * result + byteCount
        result = 31 * result + errorCode
        result = 31 * result + addressLength
        result = 31 * result + addressIdx
        result = 31 * result + errorMessage.hashCode()
        result = 31 * result + host.hashCode()
        result = 31 * result + addressRaw.contentHashCode()
        result = 31 * result + responseHeaders.hashCode()
        result = 31 * result + headerCollector.hashCode()
        result = 31 * result + durations.hashCode()
        result = 31 * result + port.hashCode()

        return result
    }

}
