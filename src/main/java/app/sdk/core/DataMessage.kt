package app.sdk.core

import com.tm.monitoring.Monitor

/**
 * A key/value pair that goes with the session's next upload.
 */
class DataMessage {
    @JvmField
    var key: String? = null

    @JvmField
    var value: String? = null

    fun send() {
        val session = Monitor.getSession() ?: throw IllegalStateException("No running session")
        session.getBuffer().add(key ?: throw IllegalArgumentException("key is null"), value ?: "")
    }
}
