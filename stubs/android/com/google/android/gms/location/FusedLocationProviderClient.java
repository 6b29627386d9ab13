// Stand-in for Google Play services' FusedLocationProviderClient: the last location comes from the
// platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

	private final Context context;

	FusedLocationProviderClient(Context context) {
		this.context = context.getApplicationContext();
	}

	// The newest last-known location of the enabled providers; null when there is none.
	public Task<Location> getLastLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			}
		} catch (SecurityException e) {
			return Tasks.forException(e);
		}
		return Tasks.forResult(best);
	}
}
