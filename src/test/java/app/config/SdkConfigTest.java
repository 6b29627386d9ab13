/*
 * Robolectric tests of config parsing and permission checking. config builds a flat JSON config
 * holding a header os and version, config id 5, an SDK matcher and a nested permissions object.
 * The parsing tests pass it through NetPerformConfigLoader.parseConfig and check either the parsed
 * result or the exception thrown. The permission test initialises the platform, then grants
 * permissions in two rounds through the application shadow and reads the checker's view after each
 * round.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.ixvoza.netperform.NetPerformException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import permissions.PermissionChecker;
import sdk.core.platform.PlatformInitializer;

@RunWith(RobolectricTestRunner.class)
public class SdkConfigTest {

	/**
	 * Keys are dotted at the top level; only the permissions sit in a nested object, with ext data
	 * set to 1 and tmstrace set to 0.
	 */
	private static JSONObject config(String os, int version, String matcher) throws Exception {
		return new JSONObject()
				.put("header.os", os)
				.put("header.version", version)
				.put("core.config.id", 5)
				.put("core.config.sdk.matcher", matcher)
				.put("core.permissions", new JSONObject().put("flag.ext.data", 1).put("flag.tmstrace", 0));
	}

	@Test
	public void plainConfigIsMergedWithItsFeatureFlags() throws Exception {
		// Os padded with spaces and in mixed case, version 3 and matcher 7.2 are accepted, and the
		// flags come back as booleans from the nested 1 and 0.
		CoreConfig config = NetPerformConfigLoader.parseConfig(config(" Android ", 3, "7.2"));
		assertEquals(5L, config.getConfigId());
		assertTrue(config.getFeatureFlags().isExtDataEnabled());
		assertFalse(config.getFeatureFlags().isTmsTraceEnabled());
	}

	@Test
	public void configForAnotherOsOrSdkVersionIsRefused() {
		// Each call changes one field from the accepted case, giving os ios, version 2 or matcher
		// 6., and each of them must throw.
		assertThrows(NetPerformException.class, () -> NetPerformConfigLoader.parseConfig(config("ios", 3, "7.2")));
		assertThrows(NetPerformException.class, () -> NetPerformConfigLoader.parseConfig(config("android", 2, "7.2")));
		assertThrows(NetPerformException.class, () -> NetPerformConfigLoader.parseConfig(config("android", 3, "6.")));
	}

	@Test
	public void permissionCheckerListsTheRequiredPermissionsNotGranted() {
		Application app = RuntimeEnvironment.getApplication();
		new PlatformInitializer().init(app);
		PermissionChecker checker = new PermissionChecker(app);
		// Only four permissions are granted, so phone state and location show as missing while the
		// manifest still declares them, which makes hasRequiredPermissions false.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED);
		List<String> missing = checker.getMissingPermissions();
		assertTrue(missing.contains(Manifest.permission.READ_PHONE_STATE));
		assertTrue(missing.contains(Manifest.permission.ACCESS_FINE_LOCATION));
		assertFalse(missing.contains(Manifest.permission.INTERNET));
		assertTrue(checker.areRequiredPermissionsDeclared());
		assertFalse(checker.hasRequiredPermissions());

		// Granting the remaining three leaves nothing missing, and the same checker now reports
		// the required permissions as held.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		assertTrue(checker.getMissingPermissions().isEmpty());
		assertTrue(checker.hasRequiredPermissions());
	}
}
