/*
 * Runs submitted work on a fixed pool of named threads, sized by default to the processor count,
 * and returns a handle that can interrupt each job. The pool field is replaced only by
 * restartIfShutdown, so after stop a caller must restart before submitting again. A submit to a
 * shut-down pool is rejected by the executor; submit catches that, logs it and returns the no-op
 * handle instead of throwing.
 */
package app.async

import com.tm.monitoring.Monitor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

class ManagedExecutor @JvmOverloads constructor(
    private val name: String,
    private val poolSize: Int = Runtime.getRuntime().availableProcessors()
) :
    TaskScheduler {

    private var executor = createNewExecutor()

    private fun createNewExecutor(): ExecutorService {
        return Executors.newFixedThreadPool(this.poolSize, NamedThreadFactory(this.name))
    }

    private fun shutdownExecutor() {
        this.executor.shutdown()

        try {
            // Waits up to five seconds for running tasks to finish, then interrupts any still
            // running through shutdownNow.
            if (!this.executor.awaitTermination(5L, TimeUnit.SECONDS)) {
                this.executor.shutdownNow()
            }
        } catch (ex: InterruptedException) {
            Monitor.logException(ex)
            this.executor.shutdownNow()
        }

    }

    override fun submit(runnable: Runnable): Cancellable {
        return try {
            val future = this.executor.submit(runnable)
            FutureHandle(future)
        } catch (ex: Exception) {
            Monitor.logException(ex)
            NoOpHandle
        }
    }

    override fun restartIfShutdown() {
        if (this.executor.isShutdown) {
            this.executor = this.createNewExecutor()
        }

    }

    override fun stop() {
        this.shutdownExecutor()
    }

    inner class FutureHandle<T>(private val future: Future<T>) : Cancellable {

        override fun cancel() {
            this.future.cancel(true)
        }

    }
}
