/*
 * Gathers metadata about one speed-test connection and turns it into JSON: the remote IP resolved
 * from the URL, a fixed set of response headers, and the host names of local addresses. Fill it
 * with collectFromRequest, which uses headers an HttpTimingProbe has already parsed, or with
 * collectFromConnection, which uses a URLConnection's raw header fields. Read it afterwards with
 * toJson. State builds up across calls: a header is overwritten only by a non-empty value, and the
 * name list grows on every call.
 */
package app.speedtest

import app.json.JsonObject
import app.net.LocalAddressProvider
import com.tm.monitoring.Monitor
import java.net.URL
import java.net.URLConnection

internal class ConnectionHeaderCollector {

    private var remoteIp: String? = null
    private val headers = HashMap<String, String>()
    private val dnsNames = ArrayList<String>()

    /**
     * "rmIp" stays null until a collect call has run, "dnsIps" holds one {"ip": name} object per
     * collected name, and "hfields" holds the whitelisted headers.
     */
    fun toJson(): JsonObject {
        val headerJson = JsonObject()
        for ((key, value) in headers) {
            headerJson.putString(key, value)
        }

        return JsonObject().apply {
            putString("rmIp", remoteIp)
            putMapped("dnsIps", dnsNames) { createIpEntry(it) }
            putObject("hfields", headerJson)
        }
    }

    fun collectFromRequest(url: URL, probe: HttpTimingProbe) {
        resolveRemoteIp(url)
        copyHeaders(probe.getHeaders().getHeaderMap())
        collectDnsNames()
    }

    fun collectFromConnection(url: URL, connection: URLConnection?) {
        // A null connection leaves every field untouched, including the remote IP.
        if (connection == null) return
        resolveRemoteIp(url)
        try {
            collectHeaders(connection.headerFields)
        } catch (e: Exception) {
            Monitor.logException(e)
        }
        collectDnsNames()
    }

    ///
    // Internals
    ///
    private fun collectHeaders(headerMap: Map<String, List<String>>) {
        for (headerName in headerNames) {
            val value = lastHeaderValue(headerMap, headerName)
            if (value.isNotEmpty()) {
                headers[headerName] = value
            }
        }
    }

    private fun copyHeaders(headerMap: Map<String, String>) {
        for (headerName in headerNames) {
            // The map comes from HttpHeaders and is keyed by exact spelling, so a header sent as
            // "server" does not match "Server".
            val value = headerMap[headerName]
            if (value != null && value.isNotEmpty()) {
                headers[headerName] = value
            }
        }
    }

    private fun collectDnsNames() {
        val addresses = LocalAddressProvider.localAddresses()
        for (addr in addresses) {
            dnsNames.add(addr.hostName)
        }
    }

    private fun resolveRemoteIp(url: URL) {
        remoteIp = PingHelper.resolveHostAddress(url)
    }

    private fun lastHeaderValue(headerMap: Map<String, List<String>>, headerName: String): String {
        val headers = headerMap[headerName]
        // When a header repeats, the last value wins: two Via lines keep the second one. A missing
        // header gives "", which collectHeaders then skips.
        return headers?.get(headers.size - 1) ?: ""
    }

    companion object {
        /**
         * This is the only set of header names either collect path keeps; every other response
         * header is dropped.
         */
        private val headerNames = mutableListOf<String>().apply {
            add("X-NP-ST-Peer")
            add("X-CDN-Pop")
            add("X-CDN-Pop-IP")
            add("X-CF1")
            add("x-amz-cf-pop")
            add("x-amz-cf-id")
            add("Server")
            add("Via")
        }

        private fun createIpEntry(ip: String): JsonObject {
            return JsonObject().apply { putString("ip", ip) }
        }
    }
}
