package app.sdk.device

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import app.ims.AndroidEnv

object LocationUtils {

    /**
     * The best last known fix of the device's enabled providers, or null without one or without
     * permission.
     */
    @JvmStatic
    @SuppressLint("MissingPermission")
    fun getLastLocation(): Location? = try {
        val manager = AndroidEnv.appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }
            .fold(null as Location?) { best, fix -> if (isBetterLocation(fix, best)) fix else best }
    } catch (e: SecurityException) {
        null
    }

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
