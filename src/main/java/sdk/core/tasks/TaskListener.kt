package sdk.core.tasks

import app.upload.TaskResult
import sdk.core.dispatch.remote.RemoteTask

/**
 * Hears about upload requests (start, result) and what the backend's answers carry (remote
 * tasks, due task ids).
 */
interface TaskListener {
    fun onRemoteTasks(tasks: List<RemoteTask>)

    fun onTaskDue(id: Long)

    fun onStart()

    fun onStarted(result: TaskResult)

    fun onSucceeded(result: TaskResult)

    fun onFailed(result: TaskResult)
}
