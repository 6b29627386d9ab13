package app.upload

import app.core.Clock
import sdk.core.tasks.TaskListener

/**
 * One upload to the SDK's backend: its payload, how it is to be sent, and who hears the result.
 */
class TaskRequest @JvmOverloads constructor(val listener: TaskListener? = null) {

    enum class RequestType { EVENT, AUTOSPEEDTEST }

    var type = RequestType.EVENT
    var payload: String? = null
    var timeout: Long = 30000L
    var hasError = false
    var createdAt = 0L
        private set
    var urgent = false
        private set
    var deferred = false
        private set
    var notify = false
        private set

    fun init() {
        createdAt = Clock.now()
    }

    fun setUrgent() {
        urgent = true
    }

    fun setDeferred() {
        deferred = true
    }

    fun setNotify() {
        notify = true
    }
}
