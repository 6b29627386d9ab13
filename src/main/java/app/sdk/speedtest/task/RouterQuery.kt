package app.sdk.speedtest.task

import java.net.HttpURLConnection
import java.net.URL

/**
 * One short GET to the router; the body text, or null on any failure.
 */
internal object RouterQuery {
    fun get(url: String): String? = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 2000
        connection.readTimeout = 2000
        try {
            if (connection.responseCode == HttpURLConnection.HTTP_OK) connection.inputStream.bufferedReader().readText() else null
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        null
    }
}
