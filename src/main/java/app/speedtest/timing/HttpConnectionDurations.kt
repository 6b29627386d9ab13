/*
 * Holds start and stop timestamps for each phase of one HTTP test connection and writes their
 * differences as a nested "delays" JSON object. Callers set the public fields as each phase begins
 * and ends. writeTo, getTcpHandshakeDuration and getTotalDuration all subtract start from stop
 * with no unit conversion, so the results share the timestamps' unit. Phases never set keep 0 at
 * both ends and so report 0. The SSL pair defaults to -1 so that writeTo can leave out a handshake
 * that never happened.
 */
package app.speedtest.timing

import app.json.JsonObject
import app.json.JsonWritable

data class HttpConnectionDurations(
    var startTestTs: Long = 0L,
    var finishTestTs: Long = 0L,
    var connectStartTs: Long = 0L,
    var connectStopTs: Long = 0L,
    var dnsLookupStartTs: Long = 0L,
    var dnsLookupStopTs: Long = 0L,
    var tcpHandshakeStartTs: Long = 0L,
    var tcpHandshakeStopTs: Long = 0L,
    var sendRequestStartTs: Long = 0L,
    var sendRequestStopTs: Long = 0L,
    var readResponseHeaderStartTs: Long = 0L,
    var readResponseHeaderStopTs: Long = 0L,
    var parseResponseHeaderStartTs: Long = 0L,
    var parseResponseHeaderStopTs: Long = 0L,
    var readContentStartTs: Long = 0L,
    var readContentStopTs: Long = 0L,
    var readStreamStartTs: Long = 0L,
    var readStreamStopTs: Long = 0L,
    var sslHandshakeStartTs: Long = -1L,
    var sslHandshakeStopTs: Long = -1L,
) : JsonWritable {
    override fun writeTo(message: JsonObject) {
        val delays = JsonObject()

        // Each entry is stop minus start; a phase whose start was set but whose stop was not
        // yields a negative value, for example start 1500 and stop 0 gives -1500.
        delays.putLong("connect", durationBetween(connectStartTs, connectStopTs))
        delays.putLong("dnsLookup", durationBetween(dnsLookupStartTs, dnsLookupStopTs))
        delays.putLong("tcpHandshake", durationBetween(tcpHandshakeStartTs, tcpHandshakeStopTs))
        delays.putLong("sendRequest", durationBetween(sendRequestStartTs, sendRequestStopTs))
        delays.putLong("readResponse", durationBetween(readResponseHeaderStartTs, readResponseHeaderStopTs))
        delays.putLong("parseResponse", durationBetween(parseResponseHeaderStartTs, parseResponseHeaderStopTs))
        delays.putLong("readContent", durationBetween(readContentStartTs, readContentStopTs))
        delays.putLong("readStream", durationBetween(readStreamStartTs, readStreamStopTs))
        delays.putLong("total", durationBetween(startTestTs, finishTestTs))

        // Both ends must be positive, so the -1 defaults or a 0 leave the key out; for example
        // start 1200 and stop 1350 writes sslHandshake 150.
        if (sslHandshakeStartTs > 0 && sslHandshakeStopTs > 0) {
            delays.putLong("sslHandshake", durationBetween(sslHandshakeStartTs, sslHandshakeStopTs))
        }

        message.putObject("delays", delays)
    }

    fun getTcpHandshakeDuration(): Long {
        return durationBetween(tcpHandshakeStartTs, tcpHandshakeStopTs)
    }

    fun getTotalDuration(): Long {
        return durationBetween(startTestTs, finishTestTs)
    }

    /**
     * Prints the raw timestamps in declaration order, not the durations.
     */
    override fun toString(): String = buildString {
        append("HttpConnectionDurations")
        append("(startTestTs=$startTestTs")
        append(", finishTestTs=$finishTestTs")
        append(", connectStartTs=$connectStartTs")
        append(", connectStopTs=$connectStopTs")
        append(", dnsLookupStartTs=$dnsLookupStartTs")
        append(", dnsLookupStopTs=$dnsLookupStopTs")
        append(", tcpHandshakeStartTs=$tcpHandshakeStartTs")
        append(", tcpHandshakeStopTs=$tcpHandshakeStopTs")
        append(", sendRequestStartTs=$sendRequestStartTs")
        append(", sendRequestStopTs=$sendRequestStopTs")
        append(", readResponseHeaderStartTs=$readResponseHeaderStartTs")
        append(", readResponseHeaderStopTs=$readResponseHeaderStopTs")
        append(", parseResponseHeaderStartTs=$parseResponseHeaderStartTs")
        append(", parseResponseHeaderStopTs=$parseResponseHeaderStopTs")
        append(", readContentStartTs=$readContentStartTs")
        append(", readContentStopTs=$readContentStopTs")
        append(", readStreamStartTs=$readStreamStartTs")
        append(", readStreamStopTs=$readStreamStopTs")
        append(", sslHandshakeStartTs=$sslHandshakeStartTs")
        append(", sslHandshakeStopTs=$sslHandshakeStopTs")
        append(")")
    }

    /**
     * Has no ordering check: start 1000 and stop 1250 gives 250, and swapped arguments give -250.
     */
    private fun durationBetween(startTime: Long, endTime: Long): Long {
        return endTime - startTime
    }
}
