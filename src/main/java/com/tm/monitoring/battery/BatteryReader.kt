/*
 * Reads the sticky battery intent through registerReceiver with a null receiver, which returns it
 * without registering anything.
 */
package com.tm.monitoring.battery

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import app.ims.AndroidEnv

/**
 * The battery reading from the platform's sticky battery broadcast.
 */
object BatteryReader {
    @JvmStatic
    fun read(): BatteryInfo {
        val intent: Intent? = AndroidEnv.appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // The level is scaled to percent, e.g. 150 on a scale of 200 gives 75. A missing or
        // non-positive scale falls back to 100, and a missing level gives -1.
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100)?.takeIf { it > 0 } ?: 100
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        return BatteryInfo(
            intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0,
            if (level < 0) -1 else level * 100 / scale,
            intent?.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
                ?: BatteryManager.BATTERY_STATUS_UNKNOWN
        )
    }
}
