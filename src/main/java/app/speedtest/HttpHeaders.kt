/*
 * Holds response headers filled in by HttpResponseParser, one value per name and keyed by exact
 * spelling, with typed accessors for common fields. A header that is missing and one that is
 * present but empty both read as "".
 */
package app.speedtest

internal class HttpHeaders {
    private fun getHeaderOrEmpty(name: String): String {
        val value = headers[name]
        return if (value == null || value.isEmpty()) "" else value
    }

    fun getHeader(key: String): String {
        return getHeaderOrEmpty(key)
    }

    fun getHeaderMap(): MutableMap<String, String> {
        return headers
    }

    /**
     * A repeated key replaces the earlier value, so a header sent twice keeps its last value.
     */
    fun putHeader(key: String, value: String) {
        headers[key] = value
    }

    // Methods
    val contentType: String
        get() {
            return getHeaderOrEmpty("Content-Type")
        }
    val contentLength: Int
        get() {
            val contentLength = getHeaderOrEmpty("Content-Length")
            var parsedContentLength = 0
            // Gives 0 when the header is absent or not an Int: "4000" gives 4000, while "12a" or a
            // value beyond Int range gives 0.
            if (contentLength.isNotEmpty()) {
                try {
                    parsedContentLength = contentLength.toInt()
                } catch (e: Exception) {
                }
            }

            return parsedContentLength
        }

    // Parsed HTTP Response Headers
    private val headers = HashMap<String, String>()
}
