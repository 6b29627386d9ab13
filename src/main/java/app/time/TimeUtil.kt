/*
 * Local-time and epoch-millisecond helpers built on Calendar, the default TimeZone and the app
 * Clock. Some truncate by setting Calendar fields, and others by arithmetic on the zone offset.
 * atStartOfDay, atEndOfDay and the Calendar extension change the instance passed in and return it.
 */
package app.time

import android.annotation.SuppressLint
import android.text.format.DateUtils
import app.core.Clock
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

object TimeUtil {
    /**
     * Times at or after 12:00 round forward to the next midnight. Example: 13:00 on day 5 gives
     * the midnight that starts day 6, while 11:59 gives the midnight of day 5.
     */
    fun startOfDayRoundedUp(timeMs: Long): Long {
        val c = Calendar.getInstance()
        c.setTimeInMillis(timeMs)
        if (c.get(Calendar.HOUR_OF_DAY) >= 12) {
            c.add(Calendar.DAY_OF_YEAR, 1)
        }
        return startOfDayMillis(c.getTimeInMillis())
    }

    @JvmStatic
    fun startOfDaysAgo(daysAgo: Int): Long {
        val calendar = Calendar.getInstance()
        calendar.setTimeInMillis(Clock.currentTimeMillis())
        calendar.add(Calendar.DAY_OF_YEAR, daysAgo * -1)
        return calendar.atStartOfDayInPlace().getTimeInMillis()
    }

    @JvmStatic
    fun ageOf(eventRealtimeNanos: Long): Long {
        return timeDelta(Clock.currentTimeMillis(), Clock.elapsedRealtime(), eventRealtimeNanos)
    }

    @JvmStatic
    @SuppressLint("SimpleDateFormat")
    fun formatDateTime(timestamp: Long): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(timestamp))
    }

    /**
     * The expression reduces to |elapsedRealtimeMs - eventRealtimeNanos / 1000000|, so nowMs
     * cancels out. Example: elapsed 50000 ms and an event at 45000000000 ns give 5000.
     */
    @JvmStatic
    fun timeDelta(nowMs: Long, elapsedRealtimeMs: Long, eventRealtimeNanos: Long): Long {
        // nowMs - elapsedRealtimeMs + eventRealtimeNanos / 1000000 is the event's epoch time; the
        // delta is how long before nowMs it was.
        return Math.abs(nowMs - (nowMs - elapsedRealtimeMs + eventRealtimeNanos / 1000000))
    }

    @JvmStatic
    fun startOfHour(ts: Long): Long {
        // Truncates in UTC, so it lines up with local hours only when the zone offset is a whole
        // number of hours.
        return ts - (ts % DateUtils.HOUR_IN_MILLIS)
    }

    @JvmStatic
    fun startOfDayMillis(timestamp: Long): Long {
        // Shifts into local time, floors to a whole day, then shifts back. Example: with offset
        // +2h, 23:00 UTC (01:00 local) gives 22:00 UTC, which is local midnight.
        val tzOffset = TimeZone.getDefault().getOffset(timestamp).toLong()
        val time = timestamp + tzOffset
        return time - time % DateUtils.DAY_IN_MILLIS - tzOffset
    }

    @JvmStatic
    fun endOfDayMillis(timestamp: Long): Long {
        // The last millisecond of the local day, taking the day as exactly DAY_IN_MILLIS long.
        return startOfDayMillis(timestamp) + DateUtils.DAY_IN_MILLIS - 1
    }

    @JvmStatic
    fun describe(timeMs: Long) : String {
        val tz = TimeZone.getDefault().getOffset(timeMs)
        // Example: 255 ms in a zone with offset 3600000 yields "ff#36ee80".
        return java.lang.Long.toHexString(timeMs) + '#' + Integer.toHexString(tz)
    }

    @JvmStatic
    fun atStartOfDay(cal: Calendar) : Calendar {
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal
    }

    /**
     * As a member extension it is callable only inside TimeUtil or within with(TimeUtil), as
     * forDays does.
     */
    fun Calendar.atStartOfDayInPlace() : Calendar {
        atStartOfDay(this)
        return this
    }

    @JvmStatic
    fun atEndOfDay(cal: Calendar) : Calendar {
        cal.set(Calendar.HOUR_OF_DAY, 23)
        cal.set(Calendar.MINUTE, 59)
        cal.set(Calendar.SECOND, 59)
        cal.set(Calendar.MILLISECOND, 999)

        return cal
    }

    @JvmStatic
    fun dayOfYear(timestamp: Long): Int {
        val c = Calendar.getInstance()
        c.setTimeInMillis(timestamp)
        return c.get(Calendar.DAY_OF_YEAR)
    }

    @JvmStatic
    fun hourOfDay(timestamp: Long): Int {
        val c = Calendar.getInstance()
        c.setTimeInMillis(timestamp)
        return c.get(Calendar.HOUR_OF_DAY)
    }

    @JvmStatic
    fun formatDate(date: Date?): String {
        // A null date gives the literal text "null"; any other date gives the hex form from
        // describe.
        return if (date == null) "null" else describe(date.time)
    }
}
