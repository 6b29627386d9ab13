package com.tm.monitoring.query

import app.speedtest.SpeedTestRunner
import app.speedtest.TargetList
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Asks the speed-test server for the feedback values measured by others near a position
 * (GET <server>/feedback?lat=..&lon=..) and hands the JSON answer to the callback, on a worker
 * thread.
 */
class FeedbackFetcher {

    interface Callback {
        fun onResult(result: JSONObject)
        fun onFailure()
    }

    fun fetch(callback: Callback, latitude: Double, longitude: Double, timeoutMs: Int) {
        Thread {
            try {
                val server = TargetList(SpeedTestRunner.getSettings()).serverTarget.url
                val connection = URL("$server/feedback?lat=$latitude&lon=$longitude").openConnection() as HttpURLConnection
                connection.connectTimeout = timeoutMs
                connection.readTimeout = timeoutMs
                try {
                    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                        callback.onResult(JSONObject(connection.inputStream.bufferedReader().readText()))
                    } else {
                        callback.onFailure()
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                callback.onFailure()
            }
        }.start()
    }
}
