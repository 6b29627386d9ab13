package app.speedtest.timing

/**
 * One ping run: its raw output, the host it pinged and the round-trip values in ms.
 */
class PingResult {
    var errorCode: Int = 0
    var errorMessage: String? = null
    var rawOutput: String = ""
    var host: String = ""
    var minRtt: Double = 0.0
    var avgRtt: Double = 0.0
    var maxRtt: Double = 0.0
    var mdevRtt: Double = 0.0

    fun getResponse(): String = rawOutput

    fun getTarget(): String = host

    fun getMin(): Double = minRtt

    fun getAvg(): Double = avgRtt

    fun getMax(): Double = maxRtt

    fun getJitter(): Double = mdevRtt
}
