package app.sdk.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import app.ims.AndroidEnv
import com.tm.monitoring.Monitor

/**
 * Location updates from one provider while started; getLocation is the latest fix, or null.
 */
class LocationProvider : LocationListener {
    @Volatile
    private var location: Location? = null

    @SuppressLint("MissingPermission")
    fun start(provider: String) {
        try {
            val manager = AndroidEnv.appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            manager.requestLocationUpdates(provider, 1000L, 0f, this, Looper.getMainLooper())
        } catch (e: Exception) {
            // no permission or no such provider: the run goes on with the last known location
            Monitor.logException(e)
        }
    }

    fun stop() {
        try {
            (AndroidEnv.appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        } catch (e: Exception) {
            Monitor.logException(e)
        }
    }

    fun getLocation(): Location? = location

    override fun onLocationChanged(location: Location) {
        this.location = location
    }
}
