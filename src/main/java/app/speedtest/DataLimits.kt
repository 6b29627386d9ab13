/*
 * Computes the download and upload byte caps for a speed test from the config's megabyte limits.
 * The limit is chosen by connection: Wi-Fi, 2G/3G, or 4G/5G, and any other mobile class falls back
 * to the 4G/5G limit. Each cap is computed lazily on first read and never changes after that, so a
 * later network switch does not affect it.
 */
package app.speedtest

import app.device.NetworkApi
import app.network.MobileNetworkType.Generation

internal class DataLimits(private val config: SpeedTestConfig) {

    val downloadMaxBytes: Long by lazy {
        // Example: on a 3G cell with dlMaxMbCell2g3g = 10, the cap is 10 * 1048576 = 10485760
        // bytes.
        val maxMegabytes =
            if (NetworkApi.isWifi()) config.dlMaxMbWifi else when (NetworkApi.getMobileNetworkType().networkClass) {
                Generation.CLASS_2G, Generation.CLASS_3G -> config.dlMaxMbCell2g3g
                Generation.CLASS_4G, Generation.CLASS_5G -> config.dlMaxMbCell4g5g
                else -> config.dlMaxMbCell4g5g
            }
        // megabytes to bytes
        maxMegabytes * 1048576L
    }

    /**
     * Taken from the ul* settings, in bytes, by the same rules and once-only computation as
     * downloadMaxBytes.
     */
    val uploadMaxBytes: Long by lazy {
        val maxMegabytes =
            if (NetworkApi.isWifi()) config.ulMaxMbWifi else when (NetworkApi.getMobileNetworkType().networkClass) {
                Generation.CLASS_2G, Generation.CLASS_3G -> config.ulMaxMbCell2g3g
                Generation.CLASS_4G, Generation.CLASS_5G -> config.ulMaxMbCell4g5g
                else -> config.ulMaxMbCell4g5g
            }
        maxMegabytes * 1048576L
    } // uploadMaxBytes
}
