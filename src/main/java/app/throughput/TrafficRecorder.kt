/*
 * Measures device traffic over one sampling period using the platform's TrafficStats counters.
 * start() records the baseline totals and sets running. While shouldCollect() is true, collect()
 * can be called; it keeps the largest received and sent increase between two collections. finish()
 * takes a last collection, works out the period's totals and clears running. appendTo() then
 * writes the result as one bgt{...} record.
 */
package app.throughput

import android.net.TrafficStats
import app.core.Clock

/**
 * Totals of one sampling period: device and mobile bytes from start to finish, and the largest
 * received and sent amounts between two collections.
 */
class TrafficRecorder {
    private var startTs = 0L
    private var endTs = 0L
    private var lastCollectTs = 0L
    private var startRx = 0L
    private var startTx = 0L
    private var startMobileRx = 0L
    private var startMobileTx = 0L
    private var lastRx = 0L
    private var lastTx = 0L
    private var rx = 0L
    private var tx = 0L
    private var mobileRx = 0L
    private var mobileTx = 0L
    private var maxRx = 0L
    private var maxTx = 0L
    private var running = false

    /**
     * Resets the maxima and sets both the last-collection time and the last totals to the start
     * values, so the first collect() measures from start().
     */
    fun start() {
        startTs = Clock.now()
        lastCollectTs = startTs
        startRx = TrafficStats.getTotalRxBytes()
        startTx = TrafficStats.getTotalTxBytes()
        startMobileRx = TrafficStats.getMobileRxBytes()
        startMobileTx = TrafficStats.getMobileTxBytes()
        lastRx = startRx
        lastTx = startTx
        maxRx = 0
        maxTx = 0
        running = true
    }

    /**
     * At most one collection a second.
     */
    fun shouldCollect(): Boolean {
        return running && Clock.now() - lastCollectTs >= 1000
    }

    fun collect() {
        val totalRx = TrafficStats.getTotalRxBytes()
        val totalTx = TrafficStats.getTotalTxBytes()
        // Example: lastRx 10000 and a new total of 14000 give a step of 4000, which becomes maxRx
        // if it beats every earlier step.
        maxRx = maxOf(maxRx, totalRx - lastRx)
        maxTx = maxOf(maxTx, totalTx - lastTx)
        lastRx = totalRx
        lastTx = totalTx
        lastCollectTs = Clock.now()
    }

    /**
     * Clearing running makes shouldCollect() false and makes finish() return early, so a cancelled
     * period keeps its earlier totals.
     */
    fun cancel() {
        running = false
        startTs = 0
    }

    fun finish() {
        if (!running) {
            return
        }
        // The last collection counts the bytes since the previous collect() toward the maxima and
        // moves lastRx/lastTx to now. Example: start at 1000, collect at 5000, finish at 5500
        // gives rx 4500 and maxRx 4000.
        collect()
        endTs = Clock.now()
        rx = lastRx - startRx
        tx = lastTx - startTx
        // Mobile totals come straight from the counters here because collect() does not track
        // mobile bytes, so the maxima cover all device traffic.
        mobileRx = TrafficStats.getMobileRxBytes() - startMobileRx
        mobileTx = TrafficStats.getMobileTxBytes() - startMobileTx
        running = false
    }

    fun appendTo(sb: StringBuilder) {
        // Fields in order: startTs|endTs|rx|tx|mobileRx|mobileTx|maxRx|maxTx.
        sb.append("bgt{").append(startTs).append('|').append(endTs).append('|')
            .append(rx).append('|').append(tx).append('|')
            .append(mobileRx).append('|').append(mobileTx).append('|')
            .append(maxRx).append('|').append(maxTx).append('}')
    }
}
