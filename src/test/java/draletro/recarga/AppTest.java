/*
 * Robolectric tests of the application start, with and without the stored consent flag. With
 * consent stored before onCreate, the start logs a config read failure, leaves Monitor
 * uninitialised, starts no service and creates the notification channel. The launcher activity
 * must still set up in that case. Without consent, data collection stays off and no service
 * starts.
 */
package draletro.recarga;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.ixvoza.netperform.NetPerformContext;
import com.tm.monitoring.Monitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private final App app = (App) RuntimeEnvironment.getApplication();

	@Test
	public void startWithConsentRecordsTheConfigFailureAndOpensTheLauncher() {
		app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE).edit().putBoolean("sp_pol_acc", true).commit();
		app.onCreate();

		assertTrue(ShadowLog.getLogsForTag("App").stream().anyMatch(l -> l.msg.contains("Config file can't be read")));
		assertFalse(Monitor.isInitialized());
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(app.getSystemService(NotificationManager.class).getNotificationChannel("plan_end_notif_id") != null);

		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Finds the launcher activity by resolving the main launcher intent for this package, then
		// loads its class by name.
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
		Activity activity = Robolectric.buildActivity(loadActivity(launcher.activityInfo.name)).setup().get();
		assertFalse(activity.isDestroyed());
	}

	@Test
	public void startWithoutConsentStartsNoSdk() {
		assertFalse(NetPerformContext.isDataCollectionActive());
		assertFalse(Monitor.isInitialized());
		assertNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * A missing class fails the test as an AssertionError rather than a checked exception.
	 */
	private static Class<? extends Activity> loadActivity(String name) {
		try {
			return Class.forName(name).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
