/*
 * Holds two long arrays of the same fixed size, one for instantaneous values and one for averages,
 * plus a position that callers set and read. The index is stored exactly as given and is never
 * moved by this class. setIndex returns the object, so calls can be chained.
 */
package app.speedtest

internal class ValueHistory(size: Int) {
    val instantValues: LongArray
    val avgValues: LongArray

    private var index = 0

    fun setIndex(index: Int): ValueHistory {
        this.index = index
        return this
    }

    fun getIndex(): Int {
        return index
    }

    init {
        instantValues = LongArray(size)
        avgValues = LongArray(size)
    }
}
