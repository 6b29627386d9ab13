package app.sdk.speedtest.task

import app.json.JsonObject
import app.json.JsonWritable
import java.io.File

/**
 * How many interrupts a network device raised during a transfer, from /proc/interrupts.
 */
class IrqEntry(val name: String, val count: Long) : JsonWritable {

    override fun writeTo(json: JsonObject) {
        json.putString("name", name)
        json.putLong("count", count)
    }

    companion object {
        private val networkDevice = Regex("wlan|wifi|rmnet|eth|ipa|mhi", RegexOption.IGNORE_CASE)

        /**
         * Interrupt totals over all CPUs by "irq:device" for network devices; empty where the file
         * can't be read.
         */
        fun read(): Map<String, Long> = try {
            File("/proc/interrupts").readLines().drop(1).mapNotNull { line ->
                val parts = line.trim().split(Regex("\\s+"))
                val device = parts.last()
                if (parts.size > 2 && networkDevice.containsMatchIn(device)) {
                    parts[0] + device to parts.drop(1).takeWhile { it.all(Char::isDigit) }.sumOf { it.toLong() }
                } else null
            }.toMap()
        } catch (e: Exception) {
            emptyMap()
        }

        fun changes(before: Map<String, Long>, after: Map<String, Long>): List<IrqEntry> =
            after.mapNotNull { (name, count) ->
                val delta = count - (before[name] ?: 0L)
                if (delta > 0) IrqEntry(name, delta) else null
            }
    }
}
