package app.prefs

/**
 * Wraps the transmission statistics; the transmission number is kept within 16 bits.
 */
class TxCounters(number: Int, success: Int, failed: Int, dropped: Int) {
    private val mask = 0xffff

    /**
     * Masked on read and write, so 65535 + 1 wraps to 0.
     */
    var number = number
        get() = field and mask
        set(value) {
            field = value and mask
        }
    var success = success
    var failed = failed
    var dropped = dropped

    /**
     * Each returns the value before the increment.
     */
    fun nextNumber() = number++
    fun nextSuccess() = success++
    fun nextFailed() = failed++
    fun nextDropped() = dropped++
}
