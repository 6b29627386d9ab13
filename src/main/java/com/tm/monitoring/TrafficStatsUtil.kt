/*
 * Reports traffic for an app uid. The per-network-type totals sum the NetworkStatsManager summary
 * buckets from time 0 to now. The overall totals come from TrafficStats counters, clamped to at
 * least 0.
 */
package com.tm.monitoring

import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.TrafficStats
import app.ims.AndroidEnv

/**
 * Bytes an app (uid) has sent and received: per network type from NetworkStatsManager (needs
 * usage access, 0 without it), in total from TrafficStats.
 */
object TrafficStatsUtil {

    @JvmStatic
    fun getMobileBytes(uid: Int, now: Long): Long = bytesOn(ConnectivityManager.TYPE_MOBILE, uid, now)

    @JvmStatic
    fun getWifiBytes(uid: Int, now: Long): Long = bytesOn(ConnectivityManager.TYPE_WIFI, uid, now)

    /**
     * TrafficStats returns -1 when it has no count; coerceAtLeast turns that into 0.
     */
    @JvmStatic
    fun getRxBytes(uid: Int, now: Long): Long = TrafficStats.getUidRxBytes(uid).coerceAtLeast(0L)

    @JvmStatic
    fun getTxBytes(uid: Int, now: Long): Long = TrafficStats.getUidTxBytes(uid).coerceAtLeast(0L)

    /**
     * Any exception, such as a SecurityException without usage access, makes the result 0.
     */
    private fun bytesOn(networkType: Int, uid: Int, now: Long): Long = try {
        val manager = AndroidEnv.appContext.getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager
        val stats = manager.querySummary(networkType, null, 0L, now)
        val bucket = NetworkStats.Bucket()
        var total = 0L
        while (stats.hasNextBucket()) {
            stats.getNextBucket(bucket)
            // Buckets of other uids are skipped; each matching bucket adds rx plus tx, e.g. 100 +
            // 50 adds 150.
            if (bucket.uid == uid) total += bucket.rxBytes + bucket.txBytes
        }
        stats.close()
        total
    } catch (e: Exception) {
        0L
    }
}
