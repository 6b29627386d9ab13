package sdk.core.jobs

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * Runs the SDK's scheduled jobs: each has an id, and runs when its id comes due or at the next
 * heartbeat.
 */
class TaskHelper private constructor(val context: Context) : Runnable {

    /** Runs every scheduled job (heartbeat start). */
    override fun run() {
        jobs.keys.forEach { handleDue(it) }
    }

    /** Forgets the jobs that ran (heartbeat end). */
    fun removeDone() {
        jobs.entries.removeIf { it.value.done }
    }

    private class Job(val work: Runnable) {
        @Volatile var done = false
    }

    companion object {
        private val jobs = ConcurrentHashMap<Long, Job>()
        private var instance: TaskHelper? = null

        @JvmStatic
        fun getInstance(): TaskHelper? = instance

        @JvmStatic
        @Synchronized
        fun forContext(context: Context): TaskHelper =
            instance ?: TaskHelper(context.applicationContext).also { instance = it }

        @JvmStatic
        fun schedule(id: Long, work: Runnable) {
            jobs[id] = Job(work)
        }

        @JvmStatic
        fun isDue(id: Long): Boolean = jobs[id]?.done == false

        @JvmStatic
        fun handleDue(id: Long) {
            val job = jobs[id] ?: return
            if (!job.done) {
                job.done = true
                job.work.run()
            }
        }
    }
}
