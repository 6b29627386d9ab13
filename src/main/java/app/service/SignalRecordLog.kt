/*
 * Keeps up to 120 signal strength records in a ring buffer and turns a thinned-out selection of
 * them into one tagged string. add drops samples that arrive less than a second after the newest
 * one and overwrites the oldest slot once the buffer has wrapped. serialize gets indices from
 * selectIndices, newest first, and then walks that list backwards so the output runs oldest first.
 */
package app.service

import app.signal.SignalStrength
import app.time.TimeUtil

import java.util.ArrayList

/**
 * ring buffer saving signal strength samples
 */
class SignalRecordLog {
    private val records = ArrayList<SignalRecord>()
    /**
     * Next slot to write: records[writeIndex - 1] holds the newest record, or slot capacity - 1
     * does when writeIndex is 0 after a wrap.
     */
    private var writeIndex = 0
    /**
     * Set on the first wrap and never cleared; it tells readers that the slots after writeIndex
     * hold older records.
     */
    private var wrapped = false
    private val capacity = 120
    private val maxSnapshot = 30

    private class SignalRecord(val timestamp: Long, val signalStrength: SignalStrength)

    /**
     * @return the selected records serialized, oldest first
     */
    fun serialize(): String {
        val indices = selectIndices()
        val sb = StringBuilder()
        sb.append("v{1}")
        /**
         * indices is ordered newest first, so iterating from its end writes the oldest record
         * first.
         */
        for (i in indices.size downTo 1) {
            appendRecord(sb, records[indices[i - 1]])
        }
        return sb.toString()
    }

    /**
     * Walks back from the newest record: the ten newest are always taken,
     * older ones only when at least five seconds apart, up to [maxSnapshot].
     */
    private fun selectIndices(): ArrayList<Int> {
        val indices = ArrayList<Int>(maxSnapshot)
        // For example, writeIndex 3 after a wrap visits 2, 1 and 0, then jumps to 119 and
        // continues downwards; without a wrap the walk stops after 0.
        var index = writeIndex
        var lastTimestamp: Long = 0
        for (i in 0 until capacity) {
            if (index <= 0) {
                if (wrapped) {
                    index = capacity
                } else {
                    break
                }
            }
            --index
            if (i < 10) {
                indices.add(index)
                lastTimestamp = records[index].timestamp
            } else {
                // The gap is measured to the last record taken, not to its neighbour: with records
                // one second apart, about every fifth one is taken after the first ten.
                if (lastTimestamp - records[index].timestamp >= 5000) {
                    indices.add(index)
                    lastTimestamp = records[index].timestamp
                }
            }
            // At most 30 indices come back, the ten newest plus up to twenty spaced ones.
            if (indices.size == maxSnapshot) {
                break
            }
        }
        return indices
    }

    private fun appendRecord(sb: StringBuilder, record: SignalRecord) {
        val ss = record.signalStrength
        with(sb) {
            // Records are joined with no delimiter between them, and each one starts with its i{}
            // time tag.
            append("i{${TimeUtil.describe(record.timestamp)}}")
            append("nwop{${record.signalStrength.networkOperatorInfo.toRecordString()}}")
            append(ss.serialize())
        }
    }

    fun add(signalStrength: SignalStrength?) {
        if (signalStrength == null) {
            return
        }
        val timestamp = signalStrength.timestamp
        // After a wrap to index 0 the previous slot is the last one.
        val previous = if (writeIndex > 0) writeIndex - 1 else if (wrapped) capacity - 1 else -1
        // For example, timestamps 5000 and then 5800 keep only the first, because 800 is under the
        // one-second minimum.
        if (previous >= 0 && timestamp - records[previous].timestamp < 1000) {
            return
        }
        val record = SignalRecord(timestamp, signalStrength)
        // The list grows until each of the capacity slots has been filled once, and after that
        // slots are overwritten in place.
        if (writeIndex < records.size) {
            records[writeIndex] = record
        } else {
            records.add(writeIndex, record)
        }
        ++writeIndex
        if (writeIndex == capacity) {
            writeIndex = 0
            wrapped = true
        }
    }
}
