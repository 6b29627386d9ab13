package app.net

import app.speedtest.ConnectionInfo

/**
 * The connection samples of a speed test in one string, "type;networkCode;name" per sample,
 * joined by "|".
 */
internal object SampleUtils {
    @JvmStatic
    fun serialize(samples: List<ConnectionInfo>): String =
        samples.joinToString("|") { "${it.connectionType};${it.networkCode};${it.name}" }
}
