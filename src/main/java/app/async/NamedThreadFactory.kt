/*
 * Names threads from the given name and an atomic counter from zero, giving "w #0", "w #1", and so
 * on.
 */
package app.async

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class NamedThreadFactory(
    private val name: String
) : ThreadFactory {
    private val counter = AtomicInteger()

    override fun newThread(r: Runnable): Thread {
        return Thread(r, name + " #" + counter.getAndIncrement())
    }
}
