/*
 * Stateless helpers for ping and host handling. It parses the summary of ping output into a
 * PingResult, averages the per-reply times found in raw output, extracts a host from a URL string,
 * and resolves a URL's host to an address string. Errors in the URL helpers are logged and
 * replaced by fallback values rather than thrown.
 */
package app.speedtest

import app.speedtest.timing.PingResult
import com.tm.monitoring.Monitor
import java.net.InetAddress
import java.net.URL
import java.util.Locale

internal object PingHelper {

    /**
     * The given error code and message are kept unless parsing fails with 506. For "--- x ping
     * statistics ---\n... mdev = 10.1/12.3/15.0/1.2 ms", the text between " = " and the next space
     * splits into 4 values: min 10.1, avg 12.3, max 15.0, mdev 1.2.
     */
    fun parsePingResult(response: String?, host: String?, errorCode: Int, errorMessage: String?): PingResult {
        val result = PingResult()
        result.errorCode = errorCode
        result.errorMessage = errorMessage
        result.rawOutput = response ?: ""
        result.host = host ?: ""

        if (response == null || response.isEmpty()) {
            result.errorCode = 506
            result.errorMessage = "Invalid ping response"
            return result
        }

        var start = response.indexOf("---")
        var end = -1

        // When "---" is missing or at index 0, start is not above 0, so the RTT fields stay
        // untouched and no error is set. " = " is searched from the start of the whole response.
        if (start > 0) {
            start = response.indexOf(" = ")
        }

        if (start > 0) {
            start += 3
        }

        end = response.indexOf(" ", start)
        if (start > 0 && end > start) {
            val numbers = response.substring(start, end)
            val pingRTTs = numbers.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Any count other than 4 also leaves the RTTs unset without an error.
            if (pingRTTs.size == 4) {
                try {
                    result.minRtt = pingRTTs[0].toDouble()
                    result.avgRtt = pingRTTs[1].toDouble()
                    result.maxRtt = pingRTTs[2].toDouble()
                    result.mdevRtt = pingRTTs[3].toDouble()
                } catch (e: Exception) {
                    result.errorCode = 506
                    result.errorMessage = "Can not parse ping values"
                }
            }
        }

        return result
    }

    /**
     * Reads the first five "time=...ms" values. Only when exactly five are found does it sort
     * them, average the three smallest and truncate the result. Example: 20, 12, 15, 30, 11 sorts
     * to 11, 12, 15, so 38/3 = 12.67 becomes 12.0. With fewer than five it returns 0.0.
     */
    private fun parseAverageRtt(response: String?): Double {
        var average = 0.0
        if (response == null || response.isEmpty()) {
            return average
        }

        val results = DoubleArray(5)
        var numbers: String
        val respLen = response.length
        var timeIndex = response.indexOf("time=", 0)
        var msIndex = response.indexOf("ms", timeIndex)
        var index = 0

        while (timeIndex > 0 && msIndex > timeIndex && msIndex < respLen) {
            timeIndex += 5
            if (msIndex > timeIndex) {
                numbers = response.substring(timeIndex, msIndex)
                if (index >= 0 && index < 5) {
                    try {
                        results[index] = numbers.trim { it <= ' ' }.toDouble()
                    } catch (e: Exception) {
                    }
                    // An entry that fails to parse still counts, leaving 0.0 in its slot.
                    index++
                }
            }
            timeIndex = response.indexOf("time=", timeIndex)
            msIndex = response.indexOf("ms", timeIndex)
        }

        // use 3 times
        if (index == 5) {
            java.util.Arrays.sort(results)
            var sum = 0.0

            for (i in 0..2) {
                sum = sum + results[i]
            }
            average = sum / 3

            // truncate
            average = (average).toInt().toDouble()
        }

        return average
    }

    @JvmStatic
    fun averageFromResult(pingResult: PingResult): Double {
        return parseAverageRtt(pingResult.rawOutput)
    }

    fun extractHost(urlString: String?): String? {
        if (urlString == null) {
            return urlString
        }

        val host: String = urlString.trim { it <= ' ' }

        // try to parse Java URL
        try {
            val url = URL(host)
            val urlHost = url.host
            if (urlHost != null && urlHost.isNotEmpty()) {
                return urlHost.trim { it <= ' ' }
            }
        } catch (e: Exception) {
            Monitor.logException(e)
        }

        // use custom parser
        try {
            var stripped = host
            if (host.lowercase(Locale.getDefault()).startsWith("https://")) {
                stripped = host.substring("https://".length)
            } else if (host.lowercase(Locale.getDefault()).startsWith("http://")) {
                stripped = host.substring("http://".length)
            }

            val pos = stripped.indexOf("/")
            if (pos > 0) {
                stripped = stripped.substring(0, pos)
            }

            return stripped.trim { it <= ' ' }
        } catch (e: Exception) {
            Monitor.logException(e)
            return host
        }
    } // extractHost

    /**
     * Returns the text address of the host's first resolved address. A null URL or a failed lookup
     * is logged and gives "".
     */
    fun resolveHostAddress(url: URL?): String {
        var address = ""
        try {
            val ia = InetAddress.getByName(url!!.getHost())
            if (ia != null) {
                address = ia.getHostAddress()
            }
        } catch (e: Exception) {
            Monitor.logException(e)
        }
        return address
    }
}
