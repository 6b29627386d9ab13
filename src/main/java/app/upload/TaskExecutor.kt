/*
 * Runs upload requests one at a time on a single worker thread, in the order they were submitted.
 * execute() sets a request's creation time if it has none and queues it. On the worker, send()
 * tells the request's own listener that the upload started, POSTs the payload and reports success
 * or failure. After a success, the answer body is parsed for remote tasks, and those go to every
 * registered listener. The listener list is a CopyOnWriteArrayList, so other threads can register
 * or unregister listeners while the worker is iterating over it.
 */
package app.upload

import app.net.ErrorReporter
import app.upload.response.ResponseParser
import sdk.core.tasks.TaskListener
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Sends upload requests to the SDK's backend, one after another, and tells each request's
 * listener how it went. The backend's address is the setting `netperform.upload.url`.
 */
object TaskExecutor {

    private val listeners = CopyOnWriteArrayList<TaskListener>()
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "TaskExecutor") }

    @JvmStatic
    fun register(listener: TaskListener) {
        // A listener already in the list is not added again, so calling register twice does not
        // double its onRemoteTasks calls.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    @JvmStatic
    fun unregister(listener: TaskListener) {
        listeners.remove(listener)
    }

    @JvmStatic
    fun listeners(): List<TaskListener> = listeners

    @JvmStatic
    fun execute(request: TaskRequest) {
        // A createdAt of 0 means init() was never called. A request that is submitted again keeps
        // its first time.
        if (request.createdAt == 0L) request.init()
        worker.execute { send(request) }
    }

    @JvmStatic
    fun submit(request: TaskRequest) = execute(request)

    private fun send(request: TaskRequest) {
        request.listener?.onStart()
        val result = post(request)
        // This listener belongs to the request and does not need to be registered. It hears
        // exactly one of onSucceeded and onFailed.
        request.listener?.let { if (result.isSuccess) it.onSucceeded(result) else it.onFailed(result) }
        // Remote tasks are looked for only after a 2xx answer that came with no error.
        if (result.isSuccess) handOnTasks(result)
    }

    /**
     * Remote tasks in a valid answer go to the registered listeners (Monitor's filter).
     */
    private fun handOnTasks(result: TaskResult) {
        try {
            val parser = ResponseParser()
            val answer = parser.parseJson(result.body ?: "")
            if (parser.isResponseValid(result.error ?: "", answer)) {
                val tasks = parser.parseTasks(answer)
                if (tasks.isNotEmpty()) listeners.forEach { it.onRemoteTasks(tasks) }
            }
        } catch (e: Exception) {
            // A parse failure is reported and dropped here. The request's listener has already
            // been told the upload succeeded.
            ErrorReporter.report("TaskExecutor", e)
        }
    }

    private fun post(request: TaskRequest): TaskResult {
        // If the property is unset, the result is status -1 and no connection is opened.
        val url = System.getProperty("netperform.upload.url")
            ?: return TaskResult(-1, null, "No upload address set")
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            // A request without a timeout of its own (-1) keeps the connection's default.
            if (request.timeout > 0) {
                connection.connectTimeout = request.timeout.toInt()
                connection.readTimeout = request.timeout.toInt()
            }
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
            connection.setRequestProperty("X-Request-Type", request.type.name)
            if (request.hasError) connection.setRequestProperty("X-Has-Error", "1")
            connection.outputStream.use { it.write((request.payload ?: "").toByteArray()) }
            val status = connection.responseCode
            // Statuses of 400 and above are read from the error stream, which can be null; the
            // body is then null.
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }
            TaskResult(status, body, null)
        } catch (e: Exception) {
            ErrorReporter.d("TaskExecutor", "upload failed: $e")
            // Any exception becomes status -1 with its text as the error, so isSuccess is false.
            TaskResult(-1, null, e.toString())
        } finally {
            // Runs on every path, including failure.
            connection?.disconnect()
        }
    }
}
