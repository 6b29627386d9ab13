/*
 * Runs a Callable on the worker scheduler from ExecutorHolder and delivers its outcome to a
 * TaskObserver through the result scheduler. The DataRequest it returns cancels the worker job.
 * TaskRunnable catches any Exception from the work, logs it and keeps it. It then posts a single
 * callback: onSuccess for a non-null value, otherwise onError if an exception was caught.
 */
package app.async

import android.annotation.SuppressLint
import com.tm.monitoring.Monitor
import com.ixvoza.netperform.data.DataRequest
import java.util.concurrent.Callable

class Task<T>(private val work: Callable<T>) {

    fun execute(observer: TaskObserver<T>): DataRequest {
        val runnable = TaskRunnable(observer, work)
        val cancellable = ExecutorHolder.workerScheduler().submit(runnable)
        return CancellableRequest(cancellable)
    }

    interface TaskObserver<T> {
        fun onSuccess(result: T)

        fun onError(e: Throwable)
    }

    open class NoOpObserver<T> : TaskObserver<T> {
        override fun onSuccess(result: T) {

        }

        override fun onError(e: Throwable) {

        }

    }

    @SuppressLint("StaticFieldLeak")
    inner class TaskRunnable(private val observer: TaskObserver<T>, private val work: Callable<T>) :
        Runnable {
        private var error: Throwable? = null

        override fun run() {
            var value: T? = null
            try {
                value = this.work.call()
            } catch (ex: Exception) {
                Monitor.logException(ex)
                this.error = ex
            }

            this.notifyResult(value)
        }

        // Delivers the outcome to the observer through the result scheduler
        private fun notifyResult(result: T?) {
            ExecutorHolder.resultScheduler().submit(object : Runnable {
                override fun run() {
                    // A null result with no caught exception calls neither callback, so a Callable
                    // that returns null produces no notification at all.
                    if (result != null) {
                        this@TaskRunnable.observer.onSuccess(result)
                    } else {
                        if (this@TaskRunnable.error != null) {
                            this@TaskRunnable.observer.onError(error!!)
                        }
                    }
                }
            })
        }
    }
}
