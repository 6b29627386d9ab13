/*
 * Holds a start/end pair in epoch milliseconds with value equality, plus factory methods that
 * build spans ending at the last millisecond of the current local day. forDays(n) starts at local
 * midnight n days ago. So today() covers just today, and lastThirtyDays() covers 31 calendar days
 * including today.
 */
package app.time

import app.core.Clock
import java.util.Calendar

class TimeSpan(val start: Long, val end: Long) {

    companion object TimeSpanFactory {
        @JvmStatic
        fun lastThirtyDays(): TimeSpan {
            return forDays(30)
        }

        @JvmStatic
        fun forDays(days: Int): TimeSpan {
            val c = Calendar.getInstance()
            c.setTimeInMillis(Clock.currentTimeMillis())
            with(TimeUtil) { c.atStartOfDayInPlace() }
            val startTime = TimeUtil.startOfDaysAgo(days)
            // Sets c to 23:59:59.999 local time on the current day.
            TimeUtil.atEndOfDay(c)
            val endTime = c.getTimeInMillis()
            return TimeSpan(startTime, endTime)
        }

        @JvmStatic
        fun today(): TimeSpan {
            return forDays(0)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TimeSpan) return false

        if (start != other.start) return false
        if (end != other.end) return false

        return true
    }

    override fun hashCode(): Int {
        var result = start.hashCode()
        result = 31 * result + end.hashCode()
        return result
    }

    override fun toString(): String {
        return "TimeSpan(start=$start, end=$end)"
    }
}
