package app.sdk.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import app.ims.AndroidEnv
import app.sdk.device.LocationUtils
import com.tm.monitoring.Monitor

/**
 * The SDK's current location: the best last known fix (refresh), and while started the updates
 * of one provider. getLocation is the latest, or null.
 */
class LocationProvider : LocationListener {
    @Volatile
    private var location: Location? = null
    private var updateInterval = 1000L

    fun setUpdateInterval(interval: Long) {
        updateInterval = interval
    }

    @SuppressLint("MissingPermission")
    fun start(provider: String) {
        try {
            manager().requestLocationUpdates(provider, updateInterval, 0f, this, Looper.getMainLooper())
        } catch (e: Exception) {
            // no permission or no such provider: the last known location is used
            Monitor.logException(e)
        }
    }

    fun stop() {
        try {
            manager().removeUpdates(this)
        } catch (e: Exception) {
            Monitor.logException(e)
        }
    }

    fun getLocation(): Location? = location

    fun refresh() {
        val last = LocationUtils.getLastLocation()
        if (LocationUtils.isBetterLocation(last, location)) {
            location = last
        }
    }

    /**
     * A measurement that asks for the location (priority above 0) gets it refreshed.
     */
    fun handleTrigger(priority: Int) {
        if (priority > 0) {
            refresh()
        }
    }

    override fun onLocationChanged(location: Location) {
        this.location = location
    }

    private fun manager(): LocationManager =
        AndroidEnv.appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
}
