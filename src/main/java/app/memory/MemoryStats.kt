package app.memory

import android.os.Debug

/**
 * The process's memory when the stats were taken, in kB: total private dirty (tpd), total shared
 * dirty (tsd) and total proportional set size (tps).
 */
class MemoryStats {

    class Value(private val value: Int) {
        fun getValue(): Int {
            return value
        }
    }

    private val info = Debug.MemoryInfo().also { Debug.getMemoryInfo(it) }

    fun getTpd(): Value {
        return Value(info.totalPrivateDirty)
    }

    fun getTsd(): Value {
        return Value(info.totalSharedDirty)
    }

    fun getTps(): Value {
        return Value(info.totalPss)
    }
}
