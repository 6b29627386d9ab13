/*
 * Each start resets counters and results, then a coordinator thread launches one worker per stream
 * and samples the shared byte counter about every 200 ms, setting the stop flag at the time or
 * volume limit. Workers add to that counter and poll the flag, and the first worker error sets it
 * as well. Once every worker has ended, finish fills irqs and the result fields, so they hold this
 * run's values only when the 102/202 or 103/203 message arrives.
 */
package app.sdk.speedtest.task

import android.os.Handler
import app.core.Clock
import app.speedtest.DownlinkTarget
import app.speedtest.TargetEntry
import app.speedtest.UploadTarget
import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong

/**
 * Downloads from or uploads to the test server over threadCount parallel connections until
 * maxBytes have passed or maxDurationMs is over. Every 200 ms it posts 101/201 with progress,
 * the interval's and the average throughput (kbit/s); at the end 102/202, or 103/203 after an
 * error, with the last interval's throughput.
 */
class ThroughputTask(
    private val handler: Handler,
    private val threadCount: Int,
    private val method: ThroughputCalculationMethod,
    private val isDownload: Boolean,
    private val maxDurationMs: Int
) {
    /**
     * Set by cancel, by the coordinator at a limit and by fail; workers check it between reads or
     * chunks, so each stops within one buffer or one chunk.
     */
    @Volatile
    private var stopped = false
    /**
     * The single byte total of all streams, used for the volume limit, progress, interval rates
     * and averageResult.
     */
    private val bytes = AtomicLong()
    /**
     * One kbit/s value per sampling interval; it is locked because appendReport may read while the
     * coordinator appends.
     */
    private val intervals = ArrayList<Int>()
    private var maxBytes = 0L
    private var irqsBefore: Map<String, Long> = emptyMap()
    private var duration = 0L
    private var connections = 0

    var mainResult = -1
        private set
    var averageResult = -1
        private set
    var b50Result = -1
        private set
    var b60Result = -1
        private set
    var errorCode = 0
        private set
    var errorMessage = ""
        private set
    var url = ""
        private set
    var irqs: List<IrqEntry> = emptyList()
        private set

    val connectionCount: Int
        get() = connections

    val volume: Long
        get() = bytes.get()

    val maxDurationSec: Int
        get() = maxDurationMs / 1000

    val maxDataVolumeMB: Long
        get() = maxBytes / 1048576L

    val reportData: String
        get() = "dur{$duration}vol{${bytes.get()}}conns{$connections}"

    fun startDownload(target: TargetEntry, maxBytes: Long) {
        // Anything other than a DownlinkTarget makes this cast throw before any thread is started.
        val url = (target as DownlinkTarget).downloadUrl
        start(url, maxBytes) { download(url) }
    }

    fun startUpload(target: TargetEntry, maxBytes: Long) {
        val uploadTarget = target as UploadTarget
        start(uploadTarget.testUrl, maxBytes) { upload(uploadTarget.getChunkUrl(it)) }
    }

    fun cancel() {
        stopped = true
    }

    /**
     * The interval values, "smp{800#950#...}".
     */
    fun appendReport(builder: StringBuilder) {
        synchronized(intervals) {
            builder.append("smp{").append(intervals.joinToString("#")).append("}")
        }
    }

    private fun start(url: String, maxBytes: Long, transfer: (Int) -> Unit) {
        this.url = url
        this.maxBytes = maxBytes
        stopped = false
        bytes.set(0)
        intervals.clear()
        errorCode = 0
        errorMessage = ""
        connections = 0
        // The baseline is taken before the threads start, so finish counts only interrupts raised
        // during this run.
        irqsBefore = IrqEntry.read()
        Thread {
            val workers = (0 until threadCount.coerceAtLeast(1)).map { index ->
                Thread {
                    try {
                        transfer(index)
                    } catch (e: Exception) {
                        // An exception in one stream ends all of them through fail and is recorded
                        // as 501 unless an error was already recorded or the test had stopped.
                        fail(501, e.toString())
                    }
                }
            }
            val startTs = Clock.now()
            workers.forEach { it.start() }
            var lastBytes = 0L
            var lastTs = startTs
            var instant = 0
            // at least one interval, however short the transfer
            do {
                // Waits up to 200 ms on the first live worker; this join is the sampling clock and
                // returns early when that worker ends.
                workers.firstOrNull { it.isAlive }?.join(200)
                val now = Clock.now()
                val total = bytes.get()
                if (now > lastTs) {
                    // bytes per ms times 8 is kbit/s
                    instant = ((total - lastBytes) * 8 / (now - lastTs)).toInt()
                    synchronized(intervals) { intervals.add(instant) }
                }
                lastBytes = total
                lastTs = now
                val elapsed = now - startTs
                if (elapsed >= maxDurationMs || total >= maxBytes) {
                    stopped = true
                }
                // Progress is the larger of the time and volume shares: 3000 of 10000 ms gives 30
                // and 6 of 10 MB gives 60, so 60 is sent, capped at 100.
                val progress = maxOf(elapsed * 100 / maxDurationMs.coerceAtLeast(1), if (maxBytes > 0) total * 100 / maxBytes else 0)
                val average = if (elapsed > 0) (total * 8 / elapsed).toInt() else 0
                handler.obtainMessage(if (isDownload) 101 else 201, intArrayOf(progress.coerceAtMost(100).toInt(), instant, average)).sendToTarget()
            } while (workers.any { it.isAlive })
            duration = Clock.now() - startTs
            finish()
            val done = if (isDownload) 102 else 202
            // done + 1 turns 102 into 103 and 202 into 203 when fail recorded an error; the
            // message object is the last interval's rate.
            handler.obtainMessage(if (errorCode > 0) done + 1 else done, instant).sendToTarget()
        }.start()
    }

    private fun finish() {
        irqs = IrqEntry.changes(irqsBefore, IrqEntry.read())
        // Taken over the whole duration, ramp-up included: 40000000 bytes in 8000 ms give 40000
        // kbit/s.
        averageResult = if (duration > 0) (bytes.get() * 8 / duration).toInt() else 0
        val sorted = synchronized(intervals) { intervals.sorted() }
        // With 10 sorted intervals, b50 is index 5 and b60 is index 6; integer division rounds the
        // index down.
        b50Result = if (sorted.isEmpty()) 0 else sorted[sorted.size * 50 / 100]
        b60Result = if (sorted.isEmpty()) 0 else sorted[sorted.size * 60 / 100]
        mainResult = when (method) {
            ThroughputCalculationMethod.AVERAGE -> averageResult
            ThroughputCalculationMethod.PERCENTILE_50 -> b50Result
            ThroughputCalculationMethod.PERCENTILE_60 -> b60Result
        }
    }

    /**
     * Synchronized so that concurrent worker failures record one code; the first error before the
     * stop wins.
     */
    @Synchronized
    private fun fail(code: Int, message: String) {
        if (errorCode == 0 && !stopped) {
            errorCode = code
            errorMessage = message
        }
        stopped = true
    }

    @Synchronized
    private fun connected() {
        connections++
    }

    private fun download(url: String) {
        val connection = URL(url).openConnection() as HttpURLConnection
        // Both timeouts equal the whole test duration, so a read blocked after the stop can keep
        // its worker, and so the final message, waiting up to that long.
        connection.connectTimeout = maxDurationMs
        connection.readTimeout = maxDurationMs
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                fail(502, "HTTP " + connection.responseCode)
                return
            }
            connected()
            val buffer = ByteArray(16384)
            connection.inputStream.use { input ->
                while (!stopped && bytes.get() < maxBytes) {
                    val read = input.read(buffer)
                    if (read < 0) {
                        break
                    }
                    // Bytes are counted as soon as they are read, so the shared total can pass
                    // maxBytes by up to one 16 KiB buffer per stream.
                    bytes.addAndGet(read.toLong())
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Posts chunks of 256 KiB to the stream's chunk URL until stopped.
     */
    private fun upload(url: String) {
        val chunk = ByteArray(262144) { it.toByte() }
        var first = true
        while (!stopped && bytes.get() < maxBytes) {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = maxDurationMs
            connection.readTimeout = maxDurationMs
            connection.doOutput = true
            connection.requestMethod = "POST"
            connection.setFixedLengthStreamingMode(chunk.size)
            try {
                connection.outputStream.use { output ->
                    var offset = 0
                    while (offset < chunk.size) {
                        output.write(chunk, offset, 16384)
                        offset += 16384
                        bytes.addAndGet(16384)
                    }
                }
                // Any non-200 answer ends this stream and, through fail, the whole test with 502.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    fail(502, "HTTP " + connection.responseCode)
                    return
                }
                // A stream is counted once, after its first accepted chunk.
                if (first) {
                    connected()
                    first = false
                }
            } finally {
                connection.disconnect()
            }
        }
    }
}
