/*
 * Holds one measurement session's collected data and sends it in upload requests. init stamps the
 * start time. start marks the session running, saves the headers and creates a Modules instance,
 * which registers telephony listeners and a one-second throughput sampler; pause stops that
 * instance, drops it and flushes the session tracker. Modules writes signal, display-info and
 * data-connection records as tags through the monitor, while Buffer and Report hold custom and
 * speed-test strings until Uploader.send drains them into a request's payload. A notify request
 * without its own payload, as sent by flush, also carries the header list, the metadata file and
 * the speed-test data.
 */
package com.tm.monitoring

import android.os.Handler
import android.os.Looper
import android.telephony.PreciseDataConnectionState
import android.telephony.TelephonyManager
import android.telephony.ims.ImsReasonInfo
import app.async.ExecutorHolder
import app.ims.AndroidEnv
import app.monitor.events.BlockType
import app.monitor.events.CallEvent
import app.monitor.events.CallLogListener
import app.monitor.events.CallRecord
import app.monitor.events.RunState
import app.monitor.events.TestListener
import app.monitor.events.TestRun
import app.service.DisplayInfoRecord
import app.service.ServiceStateMonitor
import app.service.SignalRecordLog
import app.service.SignalSampleLog
import app.signal.SignalStrength
import app.telephony.CellLocationListener
import app.telephony.DataConnectionListener
import app.telephony.DataConnectionMonitor
import app.telephony.DisplayInfoListener
import app.telephony.DisplayInfoMonitor
import app.telephony.ImsListener
import app.telephony.ImsMonitor
import app.telephony.ServiceStateListener
import app.throughput.BackgroundThroughput
import e.d.cell.CellIdentitySnapshot
import e.d.cell.CellSnapshot
import app.core.Clock
import app.json.JsonObject
import app.memory.MemoryStats
import app.prefs.DataTransferStats
import app.upload.TaskExecutor
import app.upload.TaskRequest
import app.service.ServiceStateSnapshot
import com.tm.monitoring.battery.BatteryInfo
import com.tm.monitoring.battery.BatteryReader
import sdk.core.common.FileStore
import sdk.core.measurement.SpeedTester
import sdk.core.service.RadioStats
import sdk.core.tracking.TrackerCache
import sdk.core.usage.snapshot.Snapshot
import sdk.core.wifi.WifiInfoProvider
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * The running measurement session: what it has collected (tagged records, cells, speed-test
 * data, custom data) and the uploads of it to the SDK's backend.
 */
class TmDataLogger(private val monitor: Monitor) {

    /**
     * Bound to the main looper, so runnables posted to it run on the UI thread.
     */
    @JvmField
    val uiHandler = Handler(Looper.getMainLooper())

    /**
     * Stays 0 until init runs; getStartTime and getSnapshot report this value.
     */
    private var startTime = 0L
    /**
     * Volatile, so a write in start or pause is seen by isRunning callers on other threads.
     */
    @Volatile
    private var running = false
    /**
     * Uploader reads buffer and report only when send runs, so it can be built before those two
     * fields are set.
     */
    private val uploader = Uploader()
    private val buffer = Buffer()
    private val report = Report()
    private val cellStats = CellStats()
    private val radioStats = RadioStats()
    private val memoryStats = MemoryStats()
    /**
     * Flushed both on pause and on each scheduled heartbeat.
     */
    private val sessionTracker = TrackerCache.SessionTracker()
    private val userIdBuilder = UserIdBuilder()
    /**
     * Built on the first getSpeedTester call; Kotlin's default lazy is synchronized, so concurrent
     * callers get the same instance.
     */
    private val tester by lazy { SpeedTester(WifiInfoProvider.getInstance(), monitor) }

    /**
     * Starts as an empty snapshot and is replaced by Modules on every service-state change.
     */
    @Volatile
    var serviceState: ServiceStateSnapshot = ServiceStateSnapshot.empty()

    /**
     * Non-null only between start and pause; calls made through it are skipped while paused.
     */
    private var modules: Modules? = null

    fun init() {
        // Clock.now() becomes the base for the session's snapshots.
        startTime = Clock.now()
    }

    /**
     * running is set first, then the headers are saved, then the listeners are registered.
     */
    fun start() {
        running = true
        monitor.saveHeaders()
        modules = Modules().also { it.start() }
    }

    fun isRunning() = running

    /**
     * Modules.stop runs before the reference is dropped, so the service-state trace is reported
     * and the last signal logs are saved as tags.
     */
    fun pause() {
        running = false
        modules?.stop()
        modules = null
        sessionTracker.flush()
    }

    fun onPause() = pause()

    /** The hourly heartbeat: counters stored, collected data sent. */
    fun onScheduledStart() {
        // Does nothing while paused; the tracker flush and the upload still run.
        modules?.onHeartbeat()
        sessionTracker.flush()
        // Sends a notify request with no payload, so it carries the whole session dump.
        uploader.flush()
    }

    /**
     * The request's payload is rewritten before it is executed; see Uploader.send.
     */
    fun dispatch(request: TaskRequest) = uploader.send(request)

    fun getUploader() = uploader

    fun getBuffer() = buffer

    fun getReport() = report

    fun getCellStats() = cellStats

    fun getRadioStats() = radioStats

    fun getMemoryStats() = memoryStats

    fun getSessionTracker() = sessionTracker

    fun getUserIdBuilder() = userIdBuilder

    fun getSpeedTester(): SpeedTester = tester

    /**
     * Reads the battery again on every call, so the result is never cached.
     */
    fun getBatteryInfo(): BatteryInfo = BatteryReader.read()

    fun getStartTime() = startTime

    /**
     * Captures the current time, the start time and the running flag together.
     */
    fun getSnapshot() = Snapshot(Clock.now(), startTime, running)

    /** The session's trace: its headers, the tagged records and the speed-test data. */
    fun dumpTo(sb: StringBuilder) {
        // The header list is written as hdr{NameA{1}NameB{2}}: one name{version} entry for each
        // header.
        sb.append("hdr{")
        monitor.getHeaders().getAll().forEach { sb.append(it.getName()).append('{').append(it.getVersion()).append('}') }
        sb.append('}')
        // The metadata file in the app's files directory is appended as raw text, and only when it
        // exists.
        val tags = File(Monitor.getContext().filesDir, METADATA)
        if (tags.exists()) sb.append(tags.readText())
        // Report.appendTo clears its list, so each speed test appears in only one dump.
        report.appendTo(sb)
    }

    /**
     * Same as dumpTo, including draining the speed-test data.
     */
    fun appendTo(sb: StringBuilder) = dumpTo(sb)

    /**
     * The measurement modules the session runs: service state with its trace and tickets, signal
     * logs, calls with their data task, display info, data connection and background throughput,
     * sampled every second of its window from the session's start and each heartbeat.
     */
    private inner class Modules : ServiceStateListener, CellLocationListener, ImsListener, TestListener,
        DisplayInfoListener, DataConnectionListener {
        // One telephony manager is shared by the IMS, display-info and data-connection monitors.
        private val telephony = AndroidEnv.getTelephonyManager()
        private val serviceStateMonitor = ServiceStateMonitor(monitor)
        private val serviceStateTrace = ServiceStateMonitor.ServiceStateTrace.getInstance()
        private val signalRecords = SignalRecordLog()
        private val signalSamples = SignalSampleLog()
        private val callLog = CallLogListener()
        private val imsMonitor = ImsMonitor(telephony)
        private val displayInfoMonitor = DisplayInfoMonitor(telephony)
        private val dataConnectionMonitor = DataConnectionMonitor(telephony)
        private val backgroundThroughput = BackgroundThroughput(monitor)

        // Each listener is added before its monitor starts, so callbacks delivered right at start
        // reach it.
        fun start() {
            monitor.getPhoneObserver().addServiceStateListener(this)
            monitor.getPhoneObserver().addCellLocationListener(this)
            imsMonitor.addListener(this)
            imsMonitor.startMonitoring()
            displayInfoMonitor.addListener(this)
            displayInfoMonitor.startMonitoring()
            dataConnectionMonitor.addListener(this)
            dataConnectionMonitor.startMonitoring()
            backgroundThroughput.start()
            // Fires every second, but sampleIfActive only measures while a window opened by start
            // or onHeartbeat is active.
            ExecutorHolder.getExecutor().scheduleRepeating(1, TimeUnit.SECONDS, Runnable { backgroundThroughput.sampleIfActive() })
        }

        // The throughput measurement is stopped only if a window is still active. The trace report
        // and the signal save come last, so they include everything recorded up to this point.
        fun stop() {
            imsMonitor.stopMonitoring()
            displayInfoMonitor.stopMonitoring()
            dataConnectionMonitor.stopMonitoring()
            if (backgroundThroughput.isActive()) {
                backgroundThroughput.stop()
            }
            serviceStateTrace.report()
            saveSignals()
        }

        // Saves the signal logs and opens a new throughput window each heartbeat.
        fun onHeartbeat() {
            saveSignals()
            backgroundThroughput.start()
        }

        // Both logs are written under fixed tag names, on each heartbeat and on stop.
        fun saveSignals() {
            monitor.saveTag("SignalRecordLog", signalRecords.serialize())
            monitor.saveTag("SignalSampleLog", signalSamples.serialize())
        }

        override fun onServiceStateChanged(serviceState: ServiceStateSnapshot, subscriptionId: Int) {
            // Stored on the outer logger, so readers of serviceState outside Modules see the
            // newest snapshot.
            this@TmDataLogger.serviceState = serviceState
            serviceStateMonitor.onServiceStateChanged(serviceState.serviceStateInternal)
        }

        override fun onCellLocationChanged(location: CellSnapshot, subscriptionId: Int) {
        }

        override fun onSignalStrengthChanged(signalStrength: SignalStrength, subscriptionId: Int) {
            // Each reading goes into both logs: the full record, and a (timestamp, level) sample.
            signalRecords.add(signalStrength)
            signalSamples.add(signalStrength.timestamp, signalStrength.getLevel())
        }

        /**
         * Every call state is logged; a call start runs the data task of a new run.
         */
        override fun onCallState(state: Int, phoneNumber: String?, subscriptionId: Int) {
            // The state is logged as its number in text, e.g. CALL_STATE_OFFHOOK (2) becomes "2".
            callLog.logEvent(CallEvent(CallEvent.EventType.CALL_STATE_CHANGED, Clock.now(), state.toString(), null))
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                // This Modules is passed as the listener, so the run's outcome arrives in
                // onSuccess or onFailure.
                TestRun(Clock.now(), BlockType.DATA).start(this)
            }
        }

        override fun onCallDisconnectCause(disconnectCause: Int, preciseDisconnectCause: Int, subscriptionId: Int) {
        }

        override fun onImsCallDisconnectCause(imsReasonInfo: ImsReasonInfo, subscriptionId: Int) {
        }

        override fun onStart(run: TestRun) {
        }

        override fun onSuccess(run: TestRun) {
            // Marked SUCCESS unconditionally before its record is logged.
            run.runState = RunState.SUCCESS
            callLog.logRecord(CallRecord(run))
        }

        override fun onFailure(run: TestRun) {
            // FAILED is set only while the run is still INIT, so a state set earlier is kept; the
            // record is logged either way.
            if (run.runState == RunState.INIT) {
                run.runState = RunState.FAILED
            }
            callLog.logRecord(CallRecord(run))
        }

        override fun onDisplayInfo(record: DisplayInfoRecord, subscriptionId: Int) {
            // Saved as {"e": record, "subId": id} under the DisplayInfo tag.
            monitor.saveTag("DisplayInfo", JsonObject().putElement("e", record).putInt("subId", subscriptionId).toString())
        }

        override fun onRegistrationFailure(cellIdentity: CellIdentitySnapshot, chosenPlmn: String, domain: Int, causeCode: Int, additionalCauseCode: Int, subscriptionId: Int) {
            // Shares the DataConnection tag with onPreciseState; the two kinds differ by their
            // fields (ci/plmn/domain versus ts/state/nt).
            monitor.saveTag("DataConnection", JsonObject().putElement("ci", cellIdentity).putString("plmn", chosenPlmn)
                .putInt("domain", domain).putInt("cause", causeCode).putInt("addCause", additionalCauseCode).putInt("subId", subscriptionId).toString())
        }

        override fun onPreciseState(state: PreciseDataConnectionState, subscriptionId: Int) {
            // The timestamp is stored as a string, via putLongAsString.
            monitor.saveTag("DataConnection", JsonObject().putLongAsString("ts", Clock.now()).putInt("state", state.state)
                .putInt("nt", state.networkType).putInt("cause", state.lastCauseCode).putInt("subId", subscriptionId).toString())
        }
    }

    /** Custom data waiting for the next upload. */
    class Buffer {
        /**
         * A concurrent queue, so add may run on any thread while appendTo drains it.
         */
        private val messages = ConcurrentLinkedQueue<String>()

        fun add(key: String, value: String) {
            // Each entry is a one-key JSON object, e.g. add("a", "b") stores {"a":"b"}.
            messages.add(JsonObject().apply { putString(key, value) }.toString())
        }

        fun appendTo(sb: StringBuilder) {
            // Polls until the queue is empty, appending entries with no separator. The elvis
            // return exits on the first null, and entries added during the drain are included.
            while (true) sb.append(messages.poll() ?: return)
        }
    }

    /** Speed-test data of the session. */
    class Report {
        /**
         * Copy-on-write, so forEach in appendTo iterates a snapshot while adds go on.
         */
        private val speedTests = CopyOnWriteArrayList<String>()

        fun addSpeedTestData(sb: StringBuilder) {
            speedTests.add(sb.toString())
        }

        /**
         * Appends every stored test and then clears the list, so each one is sent at most once.
         */
        internal fun appendTo(sb: StringBuilder) {
            speedTests.forEach { sb.append(it) }
            speedTests.clear()
        }
    }

    /** The cells the session saw. */
    class CellStats {
        private val cells = CopyOnWriteArrayList<CellRecord>()

        fun add(record: CellRecord) {
            cells.add(record)
        }

        /**
         * Returns a copy, so callers cannot change the stored list.
         */
        fun getCells(): Array<CellRecord> = cells.toTypedArray()
    }

    /** The id under which this install's data goes to the backend; new after each opt-in. */
    inner class UserIdBuilder {
        /**
         * uid is the opt-in timestamp in hex, e.g. 255 becomes "ff", so it changes with each new
         * opt-in time.
         */
        fun build(): JsonObject = JsonObject().apply {
            putString("app", Monitor.getAppId())
            putString("uid", java.lang.Long.toHexString(DataTransferStats.getOptInTimestamp()))
        }
    }

    inner class Uploader {
        /** Sends a request; a notify request without payload carries the session's data. */
        fun send(request: TaskRequest) {
            // Every request starts with the drained custom-data buffer.
            val sb = StringBuilder()
            buffer.appendTo(sb)
            // A notify request without a payload gets the session dump, and the metadata file is
            // then deleted. Any other request gets its own payload appended, with null treated as
            // empty.
            if (request.notify && request.payload == null) {
                dumpTo(sb)
                FileStore.delete(METADATA)
            } else {
                sb.append(request.payload ?: "")
            }
            request.payload = sb.toString()
            // The sent counter is incremented once per request, before execution.
            monitor.getCounters().sent++
            TaskExecutor.execute(request)
        }

        /**
         * A fresh notify request with no payload, so send fills it with the session dump.
         */
        fun flush() = send(TaskRequest().apply { setNotify() })
    }

    companion object {
        /**
         * File name of the tagged metadata in the app's files directory; dumpTo reads it and
         * Uploader.send deletes it.
         */
        const val METADATA = "ro_metadata.dat"
    }
}
