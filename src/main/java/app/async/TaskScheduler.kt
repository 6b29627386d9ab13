/*
 * Schedules Runnables, returning a Cancellable per job; can be stopped and restarted.
 */
package app.async

interface TaskScheduler {
    public fun submit(runnable: Runnable): Cancellable

    public fun stop()

    public fun restartIfShutdown()
}
