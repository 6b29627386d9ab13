/*
 * Parses the text of an HTTP response head. The first line supplies the status code, and each
 * following line, up to the first empty line or the end of the text, becomes a header in an
 * HttpHeaders. Until parse runs, getStatusCode returns -1 and getHeaders is empty. A second parse
 * adds to the same header object.
 */
package app.speedtest

import java.io.BufferedReader
import java.io.IOException
import java.io.StringReader

internal class HttpResponseParser {
    fun getStatusCode(): Int {
        return statusCode
    }

    fun getHeaders(): HttpHeaders {
        return headers
    }

    // variables
    private var statusCode: Int = -1

    private val headers: HttpHeaders = HttpHeaders()

    // Methods
    fun parse(responseHead: String) {
        val reader = BufferedReader(StringReader(responseHead))
        readStatusLine(reader)
        readHeaderLines(reader)
    }

    private fun readStatusLine(reader: BufferedReader) {
        val statusLine: String = reader.readLine()
        parseStatusCode(statusLine)
    }

    private fun readHeaderLines(reader: BufferedReader) {
        var line = reader.readLine()
        // The loop stops at the first blank line, so any body text after the head is never read as
        // headers.
        while (line != null && line.isNotEmpty()) {
            parseHeaderLine(line)
            line = reader.readLine()
        }
    }

    private fun parseStatusCode(line: String) {
        var code: Int // HTTP status code

        try {
            // Takes the second space-separated token, so "HTTP/1.1 200 OK" gives 200. A line with
            // a single token, or a non-numeric second token, gives -1.
            code = line.split(" ").toTypedArray()[1].toInt()
        } catch (e: Exception) {
            code = -1
        }

        statusCode = code
    }

    private fun parseHeaderLine(line: String) {
        val colon = line.indexOf(":")
        if (colon == -1) {
            // A line without a colon ends parsing with this exception; headers stored before it
            // are kept.
            throw IOException("Invalid Header Parameter: $line")
        }
        // Splits on the first colon only, so "Via: 1.1 a:b" gives the name "Via" and the value
        // "1.1 a:b".
        val name = line.substring(0, colon).trim()
        val value = line.substring(colon + 1).trim()
        headers.putHeader(name, value)
    }
}
