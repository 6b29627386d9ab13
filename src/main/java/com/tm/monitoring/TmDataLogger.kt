package com.tm.monitoring

import android.os.Handler
import android.os.Looper
import app.core.Clock
import app.json.JsonObject
import app.memory.MemoryStats
import app.prefs.DataTransferStats
import app.selvavex.TaskExecutor
import app.selvavex.TaskRequest
import app.service.ServiceStateSnapshot
import com.tm.monitoring.battery.BatteryInfo
import com.tm.monitoring.cellinfo.CellularInfoHolder
import sdk.core.common.FileStore
import sdk.core.measurement.SpeedTester
import sdk.core.service.RadioStats
import sdk.core.tracking.TrackerCache
import sdk.core.usage.snapshot.Snapshot
import sdk.core.wifi.WifiInfoProvider
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The running measurement session: what it has collected (tagged records, cells, speed-test
 * data, custom data) and the uploads of it to the SDK's backend.
 */
class TmDataLogger(private val monitor: Monitor) {

    @JvmField
    val uiHandler = Handler(Looper.getMainLooper())

    private var startTime = 0L
    @Volatile
    private var running = false
    private val uploader = Uploader()
    private val buffer = Buffer()
    private val report = Report()
    private val cellStats = CellStats()
    private val radioStats = RadioStats()
    private val memoryStats = MemoryStats()
    private val sessionTracker = TrackerCache.SessionTracker()
    private val jsonBuilder = JsonBuilder()
    private val tester by lazy { SpeedTester(WifiInfoProvider.getInstance(), monitor) }

    @Volatile
    var serviceState: ServiceStateSnapshot = ServiceStateSnapshot.empty()

    fun init() {
        startTime = Clock.now()
    }

    fun start() {
        running = true
        monitor.loadHeaders()
    }

    fun isRunning() = running

    fun pause() {
        running = false
        sessionTracker.flush()
    }

    fun onPause() = pause()

    /** The hourly heartbeat: counters stored, collected data sent. */
    fun onScheduledStart() {
        sessionTracker.flush()
        uploader.flush()
    }

    fun dispatch(request: TaskRequest) = uploader.send(request)

    fun getUploader() = uploader

    fun getBuffer() = buffer

    fun getReport() = report

    fun getCellStats() = cellStats

    fun getRadioStats() = radioStats

    fun getMemoryStats() = memoryStats

    fun getSessionTracker() = sessionTracker

    fun getJsonBuilder() = jsonBuilder

    fun getSpeedTester(): SpeedTester = tester

    fun getCellularInfo(): BatteryInfo = CellularInfoHolder.getInstance()

    fun getStartTime() = startTime

    fun getSnapshot() = Snapshot(Clock.now(), startTime, running)

    /** The session's trace: its headers, the tagged records and the speed-test data. */
    fun dumpTo(sb: StringBuilder) {
        sb.append("hdr{")
        monitor.getHeaders().getAll().forEach { sb.append(it.getName()).append('{').append(it.getVersion()).append('}') }
        sb.append('}')
        val tags = File(Monitor.getContext().filesDir, METADATA)
        if (tags.exists()) sb.append(tags.readText())
        report.appendTo(sb)
    }

    fun appendTo(sb: StringBuilder) = dumpTo(sb)

    /** Custom data waiting for the next upload. */
    class Buffer {
        private val messages = ConcurrentLinkedQueue<String>()

        fun add(key: String, value: String) {
            messages.add(JsonObject().apply { putString(key, value) }.toString())
        }

        fun appendTo(sb: StringBuilder) {
            while (true) sb.append(messages.poll() ?: return)
        }
    }

    /** Speed-test data of the session. */
    class Report {
        private val speedTests = CopyOnWriteArrayList<String>()

        fun addSpeedTestData(sb: StringBuilder) {
            speedTests.add(sb.toString())
        }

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

        fun getCells(): Array<CellRecord> = cells.toTypedArray()
    }

    /** The id under which this install's data goes to the backend; new after each opt-in. */
    inner class JsonBuilder {
        fun build(): JsonObject = JsonObject().apply {
            putString("app", Monitor.getAppId())
            putString("uid", java.lang.Long.toHexString(DataTransferStats.getOptInTimestamp()))
        }
    }

    inner class Uploader {
        /** Sends a request; a notify request without payload carries the session's data. */
        fun send(request: TaskRequest) {
            val sb = StringBuilder()
            buffer.appendTo(sb)
            if (request.notify && request.payload == null) {
                dumpTo(sb)
                FileStore.delete(METADATA)
            } else {
                sb.append(request.payload ?: "")
            }
            request.payload = sb.toString()
            monitor.getCounters().sent++
            TaskExecutor.execute(request)
        }

        fun flush() = send(TaskRequest().apply { setNotify() })
    }

    private companion object {
        const val METADATA = "ro_metadata.dat"
    }
}
