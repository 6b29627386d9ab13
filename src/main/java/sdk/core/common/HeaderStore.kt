/*
 * Keeps distinct headers in a copy-on-write list, so iterating while others add sees a stable
 * snapshot.
 */
package sdk.core.common

import com.tm.monitoring.Header
import java.util.concurrent.CopyOnWriteArrayList

class HeaderStore {
    private val headers = CopyOnWriteArrayList<Header>()

    fun add(header: Header) {
        headers.addIfAbsent(header)
    }

    fun getAll(): Iterable<Header> = headers
}
