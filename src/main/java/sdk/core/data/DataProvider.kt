package sdk.core.data

import app.core.Clock
import sdk.core.dispatch.EventDispatcher
import sdk.core.jobs.TaskHelper
import task.config.TaskConfig

/**
 * Where the SDK's tasks are scheduled and dispatched.
 */
class DataProvider(private val dispatcher: EventDispatcher) {
    /**
     * A task config runs, by its id, when that id comes due or at the next heartbeat, while it is
     * active and, if it has one, within its time range. A non-numeric identifier counts by its
     * hash.
     */
    fun schedule(config: TaskConfig) {
        val id = config.identifier.toLongOrNull() ?: config.identifier.hashCode().toLong()
        TaskHelper.schedule(id, Runnable {
            val now = Clock.now()
            if (config.isActive && (!config.hasValidTimeRange || now in config.startTs..config.endTs)) {
                dispatcher.dispatch(id)
            }
        })
    }
}
