package app.sdk.speedtest.task

import android.os.Handler

/**
 * The preparation step: hands the run back to the runner's thread (1000) once prepared.
 */
class PreparationTask(private val handler: Handler) : CancellableTask() {
    override fun run() {
        if (!cancelled) {
            handler.sendEmptyMessage(1000)
        }
    }
}
