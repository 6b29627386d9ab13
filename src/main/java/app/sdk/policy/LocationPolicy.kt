package app.sdk.policy

/**
 * What the speed-test location mode ("mode.location.req.speedtest") allows: bit 1 GPS during
 * automatic runs, bit 0 faster location updates while a test runs. The default mode 3 allows both.
 */
class LocationPolicy(private val mode: Int) {

    fun isGpsAllowed(): Boolean = mode and 2 != 0

    fun hasUpdateInterval(): Boolean = mode and 1 != 0

    fun getUpdateInterval(): Long = 1000L
}
