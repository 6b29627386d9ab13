/*
 * Adapts a Cancellable to DataRequest; cancelRequest cancels it and always reports true.
 */
package app.async

import com.ixvoza.netperform.data.DataRequest

class CancellableRequest(private val cancellable: Cancellable) :
    DataRequest {

    override fun cancelRequest(): Boolean {
        this.cancellable.cancel()
        return true
    }
}
