package sdk.core.dispatch

import app.upload.TaskExecutor

/**
 * Hands the ids of accepted remote tasks and due task configs to the registered task listeners
 * (Monitor), which run them.
 */
class EventDispatcher(val config: DispatchConfig) {
    fun dispatch(id: Long) = TaskExecutor.listeners().forEach { it.onTaskDue(id) }
}
