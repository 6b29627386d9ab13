/*
 * Answers at the moment of each call whether the app holds usage access, phone-state or
 * fine-location permission. Nothing is cached, so a change made in the settings shows on the next
 * call.
 */
package draletro.recarga.support;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import androidx.core.content.ContextCompat;

/**
 * Live checks of the permissions the app's screens need.
 */
public class PermissionChecker {

	// Usage access, granted by the user in the system settings
	public static boolean hasUsageStatsPermission(Context context) {
		// Usage access is an app op, not a runtime permission, so only MODE_ALLOWED counts and a
		// default or ignored mode reads as false.
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName())
				== AppOpsManager.MODE_ALLOWED;
	}

	public static boolean hasPhoneStatePermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean hasLocationPermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
}
