package app.sdk.device

import android.location.Location

object LocationUtils {

    /**
     * A newer fix (by more than two minutes) wins; otherwise the more accurate one, or a newer one
     * that is not less accurate.
     */
    @JvmStatic
    fun isBetterLocation(candidate: Location?, current: Location?): Boolean {
        if (candidate == null) {
            return false
        }
        if (current == null) {
            return true
        }
        val timeDelta = candidate.time - current.time
        if (timeDelta > 120000L) {
            return true
        }
        if (timeDelta < -120000L) {
            return false
        }
        val accuracyDelta = accuracyOf(candidate) - accuracyOf(current)
        return accuracyDelta < 0 || (timeDelta > 0 && accuracyDelta == 0L)
    }

    /**
     * The accuracy in whole metres; a fix without accuracy counts as Long.MAX_VALUE.
     */
    @JvmStatic
    fun accuracyOf(location: Location): Long =
        if (location.hasAccuracy()) location.accuracy.toLong() else Long.MAX_VALUE
}
