package sdk.core.dispatch.remote

import app.core.Clock
import app.net.RecordStore

/**
 * Lets through the remote tasks that are still fresh (within their max age, 0 = no limit) and
 * not yet processed; each accepted id is remembered in the store.
 */
class EventFilter(private val store: RecordStore) {

    fun filter(tasks: List<RemoteTask>): List<Long> {
        val now = Clock.now()
        val accepted = ArrayList<Long>()
        for (task in tasks) {
            val fresh = task.getMaxAge() <= 0 || now - task.getTimestamp() <= task.getMaxAge()
            if (fresh && !store.isProcessed(task.getId())) {
                store.markProcessed(task.getId(), now)
                task.setLastProcessedTimestamp(now)
                accepted.add(task.getId())
            }
        }
        return accepted
    }
}
