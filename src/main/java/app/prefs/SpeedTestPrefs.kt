/*
 * Persists speed test counters and timestamps as plain preference values, each under its own key
 * with a zero default.
 */
package app.prefs

object SpeedTestPrefs {

    /**
     * The default 0 makes this an Int preference, while the 0L defaults below make Long ones.
     * Reading a key stored with another type throws ClassCastException.
     */
    private val dailySpeedTestCounterMobileDelegate = PrefDelegate("KEY_SPEEDTEST_NUM_MOBILE", 0)
    var dailySpeedTestCounterMobile by dailySpeedTestCounterMobileDelegate

    private val dailySpeedTestCounterWifiDelegate = PrefDelegate("KEY_SPEEDTEST_NUM_WIFI", 0)
    var dailySpeedTestCounterWifi by dailySpeedTestCounterWifiDelegate

    private val speedTestTsDelegate = PrefDelegate("KEY_SPEEDTEST_TS", 0L)
    var speedTestTs by speedTestTsDelegate

    private val lastMeasuredDownlinkSpeedDelegate = PrefDelegate("KEY_LAST_ST_DL", 0L)
    var lastMeasuredDownlinkSpeed by lastMeasuredDownlinkSpeedDelegate

    private val lastMeasuredDownlinkSpeedTsDelegate = PrefDelegate("KEY_LAST_ST_DL_TS", 0L)
    var lastMeasuredDownlinkSpeedTs by lastMeasuredDownlinkSpeedTsDelegate
}
