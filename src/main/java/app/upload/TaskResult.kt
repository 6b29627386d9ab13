package app.upload

/**
 * The outcome of one upload: the HTTP status (-1 when no answer came), the answer's body and the
 * error text, if any.
 */
class TaskResult(val status: Int, val body: String?, val error: String?) {
    val isSuccess: Boolean get() = status in 200..299 && error == null
}
