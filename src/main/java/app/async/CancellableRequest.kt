package app.async

import com.ixvoza.netperform.data.DataRequest

class CancellableRequest(private val runnable: Cancellable) :
    DataRequest {

    /**
     * Always returns true, whether or not the task was still running.
     */
    override fun cancelRequest(): Boolean {
        this.runnable.cancel()
        val rc = true
        return rc
    }
}
