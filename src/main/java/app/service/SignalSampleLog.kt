/*
 * Stores up to 100 timestamped signal levels in a list whose write position wraps back to the
 * start, and serializes them as ss{time|level} entries after a v{1} header.
 */
package app.service

import app.net.JsonUtils

import java.util.ArrayList

class SignalSampleLog {

    private val samples = ArrayList<SignalSample>()

    /**
     * Next slot to write; it returns to 0 after slot 99, and from then on older samples are
     * overwritten.
     */
    private var writeIndex = 0

    private val capacity = 100

    private class SignalSample(val timeMillis: Long, val level: Int)

    fun serialize(): String {
        val sb = StringBuilder()
        sb.append("v{1}")
        /**
         * Entries are written in slot order, so after a wrap the newest samples come before the
         * oldest ones.
         */
        samples.forEach { sample ->
            appendSample(sb, sample)
        }
        return sb.toString()
    }

    private fun appendSample(sb: StringBuilder, sample: SignalSample) {
        with(sb) {
            append("ss{${JsonUtils.encodeTime(sample.timeMillis, false)}|" +
                    "${sample.level}}")
        }
    }

    /**
     * Stores a sample unless it comes less than a second after the previous one.
     */
    fun add(timeMillis: Long, level: Int) {
        if (writeIndex > 0 && (timeMillis - samples[writeIndex - 1].timeMillis) < 1000) {
            return
        }
        val sample = SignalSample(timeMillis, level)
        // The list grows until it holds 100 entries, and after that slots are replaced in place.
        if (writeIndex < samples.size) {
            samples[writeIndex] = sample
        } else {
            samples.add(writeIndex, sample)
        }
        ++writeIndex
        if (writeIndex == capacity) {
            writeIndex = 0
        }
    }

}
