package app.speedtest

import android.os.Bundle

/**
 * Gets every message of a SpeedTestRunner: what, its progress or value in arg1, and the bundle
 * values (INSTANT_MEASURE, AVERAGE_MEASURE, CANCEL_REASON, skippedReason).
 */
interface RunnerListener {
    fun onEvent(what: Int, arg1: Int, data: Bundle)
}
