package app.upload

import sdk.core.dispatch.remote.RemoteTask

/**
 * A task whose upload request ends in [onResult], success or not.
 */
abstract class UploadTask : OptOutCallback, Runnable {

    override fun run() {}

    open fun onResult(result: TaskResult) {}

    override fun onRemoteTasks(tasks: List<RemoteTask>) {}

    override fun onTaskDue(id: Long) {}

    override fun onStart() {}

    override fun onStarted(result: TaskResult) {}

    override fun onSucceeded(result: TaskResult) = onResult(result)

    override fun onFailed(result: TaskResult) = onResult(result)
}
