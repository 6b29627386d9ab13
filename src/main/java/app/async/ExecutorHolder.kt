/*
 * init builds the single-thread scheduler when none exists or the old one is shut down, then calls
 * restartIfShutdown on the worker and io executors. getExecutor calls init itself. shutdown stops
 * the scheduler and the worker but leaves io alone, and io is restarted before each task it takes.
 * Main-thread work goes through one main-looper Handler, both as a plain Executor and as a
 * cancellable TaskScheduler.
 */
package app.async

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The SDK's threads: one scheduling thread for its own work, a worker pool and an I/O pool for
 * tasks, and the main thread for results.
 */
object ExecutorHolder {

    private var executor: SdkExecutor? = null
    private val worker = ManagedExecutor("NetPerform worker")
    private val io = ManagedExecutor("NetPerform io", 1)
    private val main = Handler(Looper.getMainLooper())

    class SdkExecutor internal constructor(private val service: ScheduledExecutorService) : Executor {
        override fun execute(command: Runnable) = service.execute(command)

        fun schedule(delay: Long, unit: TimeUnit, command: Runnable) {
            service.schedule(command, delay, unit)
        }

        fun scheduleRepeating(period: Long, unit: TimeUnit, command: Runnable) {
            // The first delay equals the period: with period 5 and SECONDS, runs come at 5 s, 10
            // s, 15 s and so on, not at once.
            service.scheduleAtFixedRate(command, period, period, unit)
        }

        internal val isShutdown get() = service.isShutdown

        internal fun shutdown() = service.shutdown()
    }

    @JvmStatic
    @Synchronized
    fun init() {
        // The test is true for a null executor (null != false) as well as a shut-down one, so the
        // first call and a call after shutdown both build a new one.
        if (executor?.isShutdown != false) {
            executor = SdkExecutor(Executors.newSingleThreadScheduledExecutor(NamedThreadFactory("NetPerform")))
        }
        worker.restartIfShutdown()
        io.restartIfShutdown()
    }

    @JvmStatic
    @Synchronized
    fun shutdown() {
        executor?.shutdown()
        worker.stop()
    }

    @JvmStatic
    @Synchronized
    fun getExecutor(): SdkExecutor {
        if (executor?.isShutdown != false) init()
        return executor!!
    }

    @JvmStatic
    fun getMain(): Executor = Executor { main.post(it) }

    @JvmStatic
    fun getIoExecutor(): Executor = Executor { io.restartIfShutdown(); io.submit(it) }

    @JvmStatic
    fun workerScheduler(): TaskScheduler = worker

    @JvmStatic
    fun resultScheduler(): TaskScheduler = MainScheduler

    private object MainScheduler : TaskScheduler {
        override fun submit(runnable: Runnable): Cancellable {
            main.post(runnable)
            return object : Cancellable {
                // Only a post that has not yet run is removed; one that has already run is
                // unaffected.
                override fun cancel() = main.removeCallbacks(runnable)
            }
        }

        override fun stop() {}

        override fun restartIfShutdown() {}
    }
}
