package app.sdk.speedtest.task

/**
 * A step's worker, run on its own thread; cancel asks it to stop early.
 */
abstract class CancellableTask : Runnable {
    @Volatile
    protected var cancelled = false

    open fun cancel() {
        cancelled = true
    }
}
