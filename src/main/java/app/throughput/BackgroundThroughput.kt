/*
 * Samples device-wide traffic totals while the screen is not interactive, stores each changed
 * sample, and estimates background download or upload speed for registered listeners. The phone
 * observer drives it: a speedometer start cancels collection and discards stored data, and a stop
 * restarts it through start. Callers then tick it through sampleTick or sampleIfActive. The cell,
 * roaming and signal callbacks cache the latest data-domain values, and each sample copies them.
 * stop flushes the store and saves the recorder summary as a tag.
 */
package app.throughput

import android.net.TrafficStats
import e.d.cell.CellDomain
import e.d.cell.CellSnapshot
import app.core.Clock
import app.device.NetworkApi
import app.ims.AndroidEnv
import app.signal.SignalStrength
import app.telephony.CellLocationListener
import app.telephony.SpeedometerListener
import com.tm.monitoring.Monitor
import com.tm.monitoring.TraceHeader

class BackgroundThroughput(monitor: Monitor) : SpeedometerListener, CellLocationListener, TraceHeader {
    /**
     * Totals from the previous changed read; an unchanged read counts as idle and produces no
     * sample.
     */
    private var lastRxBytes = 0L
    private var lastTxBytes = 0L
    private var active = false
    /**
     * ticks counts sampleTraffic calls since the last reset; idleCount counts those calls where
     * neither total changed.
     */
    private var ticks = 0
    private var idleCount = 0
    private var cellLocation: CellSnapshot
    private var roamingFlag = false
    private var signalStrength = SignalStrength.empty()

    private val recorder = TrafficRecorder()
    private val store = SampleStore(getName())
    private val monitor: Monitor

    /**
     * Samples awaiting speed evaluation; after a report only the last one is kept, as the baseline
     * for the next window.
     */
    private val samples : MutableList<TrafficSample> = ArrayList()


    /**
     * Registers for cell, signal and speedometer callbacks and as a trace header; the initial cell
     * snapshot covers the time before any callback arrives.
     */
    init {
        this.monitor = monitor
        cellLocation = AndroidEnv.getTelephonyManager().getSnapshot()
        monitor.getPhoneObserver().register(this)
        monitor.getPhoneObserver().getSpeedometerRegistry().addListener(this)
        monitor.addHeader(this)
    }


    override fun getVersion(): String {
        return "version{13}"
    }

    override fun getName(): String {
        return "BGT"
    }

    private object EmptyReport : TraceHeader.ContentBuilder {
        override fun build(): StringBuilder? {
            return null
        }
    }

    override fun getContent(): TraceHeader.ContentBuilder {
        return EmptyReport
    }

    override fun onStart() {
        startCollecting()
    }

    /**
     * The speed test ended: background sampling starts again.
     */
    override fun onStop() {
        start()
    }

    companion object {

        private fun timeDiff(later : TrafficSample, earlier : TrafficSample) : Long {
            return later.timestamp - earlier.timestamp
        }

        // true if more bytes were received than sent between the two samples
        private fun receivedMoreThanSent(from: TrafficSample, to: TrafficSample): Boolean {
            return (to.rxBytes - from.rxBytes) > (to.txBytes - from.txBytes)
        }

        @JvmStatic
        fun isEnabled(): Boolean {
            val flags = Monitor.getFeatureFlags()
            return flags.isAppsBgTputEnabled()
        }
    }

    /**
     * start refuses to begin while this returns true.
     */
    private fun isScreenInteractive(): Boolean {
        val observer = monitor.getPhoneObserver()
        return observer.getScreenState().isInteractive()
    }

    fun resetCounters() {
        ticks = 0
        idleCount = 0
    }

    fun isActive() : Boolean {
        return active
    }

    /**
     * Caps a session at 30 samples: once ticks reaches 30, the next call stops, which flushes and
     * logs, and returns false.
     */
    fun sampleIfActive() : Boolean {
        if (!active) {
            return false
        }

        if (ticks < 30) {
            sampleTraffic()
            if (recorder.shouldCollect()) {
                recorder.collect()
            }
        } else {
            stop()
            return false
        }

        return true
    }

    /**
     * Only a data-domain location replaces the cached one, but the roaming flag is refreshed on
     * every event.
     */
    override fun onCellLocationChanged(location: CellSnapshot, event: Int) {
        if (location.appliesTo(CellDomain.CellDomainType.DATA)) {
            this.cellLocation = location
        }

        roamingFlag = NetworkApi.isRoaming();
    }

    override fun onSignalStrengthChanged(signalStrength: SignalStrength, event: Int) {
        if (signalStrength.appliesTo(CellDomain.CellDomainType.DATA)) {
            this.signalStrength = signalStrength
        }
    }

    private fun sampleTraffic() {
        active = true
        ticks++

        val rxBytes = TrafficStats.getTotalRxBytes()
        val txBytes = TrafficStats.getTotalTxBytes()

        // Example: if both totals are still 5000 and 1200, idleCount rises, no sample is made, and
        // the last totals stay as they were.
        if (rxBytes == lastRxBytes && txBytes == lastTxBytes) {
            idleCount++
            return
        }

        val sample = TrafficSample()
        sample.timestamp = Clock.currentTimeMillis()
        sample.rxBytes = rxBytes
        sample.txBytes = txBytes
        sample.networkInfo = NetworkApi.getNetworkInfo(false)
        sample.cellLocation = cellLocation
        sample.operatorCode = cellLocation.network.getOperatorCode()
        sample.roaming = roamingFlag
        sample.signalLevel = signalStrength.getLevel()
        sample.signalDbm = signalStrength.getDbm()
        sample.radioType = cellLocation.radioTypeId
        sample.audioState = AndroidEnv.getAudioManager().getAudioState()
        sample.stateId = monitor.getState().id

        // Each sample goes to the store for flushing and to the in-memory list for speed
        // evaluation.
        store.add(sample)
        samples.add(sample)

        // Evaluation runs only while at least one background speed listener is registered.
        val registry = Monitor.getRegistry()
        val speedListeners = registry.getBackgroundSpeedListeners()
        if (!speedListeners.isEmpty()) {
            evaluateSpeeds()
        } else {
            // Only the speed evaluation reads the samples.
            samples.clear()
        }

        // store previous values
        lastRxBytes = rxBytes
        lastTxBytes = txBytes
    }

    private fun flushStore() {
        store.flush()
    }

    // estimate the throughput from consecutive samples
    // sort by speed and then by upload / download and store max
    private fun evaluateSpeeds() {
        // A rate needs at least two samples to take a difference.
        if (samples.size < 2) {
            return
        }

        val first = samples[0]
        val last = samples[samples.size-1]

        // skip if the first sample has no timestamp
        if (first.timestamp == 0L) {
            samples.clear()
            return
        }

        // 20s window safe-guard
        if (timeDiff(last, first) <= 20000) {
            // Samples keep piling up until the first and last are more than 20000 ms apart; at
            // exactly 20000 nothing is evaluated yet.
            return
        }

        // Slot 0 stays 0. Slot i holds the rate over the interval from sample i-1 to sample i in
        // bits per millisecond (kbit/s), counted as download when rx grew more than tx and as
        // upload otherwise. Example: 250000 more rx bytes over 1000 ms gives 8*250000/1000 = 2000.
        // Intervals with d <= 0 stay 0.
        val downloadSpeeds = IntArray(samples.size)
        val uploadSpeeds = IntArray(samples.size)
        for (i in samples.size - 1 downTo 1) {
            val d = timeDiff(samples[i], samples[i-1])
            if (d > 0) {
                if (receivedMoreThanSent(samples[i - 1], samples[i])) {
                    downloadSpeeds[i] = (8 * (samples[i].rxBytes - samples[i - 1].rxBytes) / d).toInt()
                } else {
                    uploadSpeeds[i] = (8 * (samples[i].txBytes - samples[i - 1].txBytes) / d).toInt()
                }
            }
        }

        // After sorting, the last element of each array is its maximum.
        downloadSpeeds.sort()
        uploadSpeeds.sort()

        val download = downloadSpeeds[samples.size-1].toLong()
        val upload = uploadSpeeds[samples.size-1].toLong()

        // Download is reported only if rx growth across the whole window exceeds tx growth;
        // otherwise a positive upload maximum is reported, so at most one speed is reported per
        // evaluation.
        if (download > 0 && receivedMoreThanSent(first, last)) {
            Monitor.getRegistry().reportDownloadSpeed(download);
        } else if (upload > 0) {
            Monitor.getRegistry().reportUploadSpeed(upload);
        }

        // The kept last sample becomes the first sample of the next window.
        samples.clear()
        samples.add(last)
    }

    fun start() {
        // Runs only when the feature flag is set and the screen is not interactive. It resets the
        // tick counters, the recorder and the store.
        if (isEnabled() && !isScreenInteractive()) {
            active = true
            ticks = 0
            idleCount = 0
            recorder.start()
            store.reset()
        }

    }

    fun stop() {
        setCollecting(false)
    }

    private fun startCollecting() {
        setCollecting(true)
    }

    // true discards the pending data, false flushes and logs it
    private fun setCollecting(collecting: Boolean) {
        // active is cleared first in both branches; an exception is only passed to the monitor,
        // and active stays false.
        try {
            active = false
            if (collecting) {
                recorder.cancel()
                store.discard()
            } else {
                recorder.finish();
                flushStore()
                logSummary();
            }
        } catch (e: Exception) {
            Monitor.logException(e)
        }
    }

    /**
     * The summary is saved only while the feature flag is set, though stop itself does not check
     * the flag.
     */
    private fun logSummary() {
        if (isEnabled()) {
            val b = StringBuilder()
            recorder.appendTo(b)
            monitor.saveTag(getName(), b.toString())
        }
    }

    /**
     * Every 20 ticks the store is flushed and ticks restarts, but idleCount carries over.
     */
    fun sampleTick() {
        if (!active) {
            return
        }

        if (ticks < 20) {
            sampleTraffic()
        } else {
            flushStore()
            ticks = 0
        }

        // The fifth idle read also flushes the store and resets both counters.
        if (idleCount > 4) {
            flushStore()
            ticks = 0
            idleCount = 0
        }
    }
}
