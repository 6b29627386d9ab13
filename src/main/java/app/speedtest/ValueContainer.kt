/*
 * Pairs an instantaneous and an average reading as mutable longs; toString gives text such as
 * "ValueContainer{instantVal=5, avgVal=3}".
 */
package app.speedtest

internal class ValueContainer {
    @JvmField
    var instantVal: Long = 0
    @JvmField
    var avgVal: Long = 0

    override fun toString(): String {
        return "ValueContainer{" +
            "instantVal=" + this.instantVal +
            ", avgVal=" + this.avgVal +
            '}'
    }
}
