package app.throughput

import app.json.JsonObject
import com.tm.monitoring.Monitor

/**
 * Buffers samples and saves them under the store's tag on flush.
 */
class SampleStore(private val name: String) {
    private val samples = ArrayList<TrafficSample>()

    @Synchronized
    fun add(sample: TrafficSample) {
        samples.add(sample)
    }

    /**
     * Saves the buffered samples, if any, and empties the buffer.
     */
    @Synchronized
    fun flush() {
        if (samples.isEmpty()) {
            return
        }
        val message = JsonObject()
        message.putNestedElements("samples", "s", ArrayList(samples))
        samples.clear()
        Monitor.getInstance().saveTag(name, message.toString())
    }

    @Synchronized
    fun reset() {
        samples.clear()
    }

    @Synchronized
    fun discard() {
        samples.clear()
    }
}
