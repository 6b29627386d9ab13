/*
 * Reports which Android permissions and usage-stats access the app has, both to callers through
 * the PermissionStatus methods and as a compact brace-delimited record via appendPermissionInfo.
 * Grant results are cached in fields: the location, phone-state and call-log checks re-query the
 * system only while their field is false, while the wake-lock, logs, usage-stats, network-usage
 * and Bluetooth fields change only when initPermissions or checkUsageStatsAccess runs.
 * hasRequiredPermissions is the main refresh path: it reads the location grants, runs
 * initPermissions, then compares the system state against the required-permission list. The
 * required list is built once from the SDK level and manifest, while the optional list is rebuilt
 * on each call.
 */
package permissions;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.tm.monitoring.Monitor;
import com.tm.monitoring.TrafficStatsUtil;

import app.sdk.apps.AppUsageStats;
import app.core.Clock;
import app.ims.AndroidEnv;
import app.net.Diagnostics;
import app.net.Diagnostics.Logger.LogCategory;
import app.prefs.DataTransferStats;

import java.util.ArrayList;
import java.util.List;

public class PermissionChecker implements PermissionStatus {

  private final Context context;

  /**
   * Once true it stays true for this instance, because hasCallLogPermission only re-checks while
   * it is false; the phone-state, fine and coarse location fields behave the same way.
   */
  private boolean callLogGranted = false;

  private boolean phoneStateGranted = false;

  private boolean wakeLockGranted = false;

  private boolean logsGranted = false;

  /**
   * Set true without any check below Q, so background location counts as granted on those devices.
   */
  private boolean backgroundLocationGranted = false;

  private boolean coarseLocationGranted = false;

  private boolean fineLocationGranted = false;

  private boolean usageStatsDeclared = false;

  private boolean networkUsageDeclared = false;

  /**
   * Written only by checkUsageStatsAccess and gates both hasUsageStatsAccess and
   * hasNetworkUsageAccess.
   */
  private boolean usageStatsEnabled = false;

  private boolean bluetoothGranted = false;

  /**
   * Null until the first getRequiredPermissions call, which fills it for the life of this
   * instance.
   */
  private List<String> requiredPermissionsCache = null;

  /**
   * Null until hasRequiredPermissions runs; below M the first stored value is returned on every
   * later call.
   */
  private Boolean requiredPermissionsResult = null;

  public PermissionChecker(Context context) {
    this.context = context;
  }

  /**
   * True when the missing list is empty, which also happens when getMissingPermissions hit an
   * exception before finding any missing entry.
   */
  private boolean hasNoMissingPermissions() {
    return getMissingPermissions().size() <= 0;
  }

  /**
   * Asks the package manager for the permissions this package requests in its manifest; failures
   * propagate, so every caller wraps this in a try.
   */
  private List<String> getRegisteredPermissions() {
    final String packageName = context.getPackageName();
    return AndroidEnv.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
        .getRequestedPermissions();
  }

  /**
   * Linear scan of the manifest list; any exception is logged and the permission is treated as
   * undeclared.
   */
  private boolean isPermissionDeclared(final String permission) {
    try {
      for (final String permissionName : getRegisteredPermissions()) {
        if (permissionName.equals(permission)) {
          return true;
        }
      }
    } catch (Exception e) {
      Monitor.logException(e);
    }
    return false;
  }

  private boolean isBackgroundLocationGranted() {
    // On Q and later a granted result sticks and is not re-checked; below Q the else branch marks
    // it granted, since ACCESS_BACKGROUND_LOCATION only exists from Q.
    if (AndroidEnv.getSdkInt() >= Build.VERSION_CODES.Q && !backgroundLocationGranted) {
      backgroundLocationGranted =
          PermissionUtil.checkPermission(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
              PackageManager.PERMISSION_GRANTED;
    } else {
      backgroundLocationGranted = true;
    }
    return backgroundLocationGranted;
  }

  @Override
  public boolean hasCallLogPermission() {
    if (!callLogGranted) {
      callLogGranted = (PermissionUtil.checkPermission(context, android.Manifest.permission.READ_CALL_LOG) ==
          PackageManager.PERMISSION_GRANTED);
    }
    return callLogGranted;
  }

  @Override
  public boolean hasPhoneStatePermission() {
    if (!phoneStateGranted) {
      phoneStateGranted = (PermissionUtil.checkPermission(context, android.Manifest.permission.READ_PHONE_STATE) ==
          PackageManager.PERMISSION_GRANTED);
    }
    return phoneStateGranted;
  }

  @Override
  public boolean hasLogsPermission() {
    // Only initPermissions sets this, and only on JELLY_BEAN or older; on later versions it is
    // always false.
    return logsGranted;
  }

  @Override
  public boolean hasUsageStatsAccess() {
    // Both conditions must hold: a declared permission whose app op is not allowed still gives
    // false.
    return usageStatsDeclared && usageStatsEnabled;
  }

  @Override
  public boolean isUsageStatsDeclared() {
    return usageStatsDeclared;
  }

  @Override
  public boolean hasNetworkUsageAccess() {
    // Reuses the usage-stats app-op result; there is no separate runtime check for network usage
    // history.
    return networkUsageDeclared && usageStatsEnabled;
  }

  public boolean hasWakeLockPermission() {
    return wakeLockGranted;
  }

  @Override
  public boolean areRequiredPermissionsDeclared() {
    boolean result = false;
    try {
      final List<String> permissions = getRegisteredPermissions();
      for (final String p : getRequiredPermissions()) {
        if (!permissions.contains(p)) {
          return false;
        }
      }
      result = true;
    } catch (Exception e) {
      // ignore
    }
    return result;
  }

  @Override
  public boolean isNetworkUsageDeclared() {
    return networkUsageDeclared;
  }

  @Override
  public List<String> getMissingPermissions() {
    List<String> missing = new ArrayList<>();
    try {
      List<String> required = getRequiredPermissions();
      for (String perm : required) {
        // Any result other than PERMISSION_GRANTED, including denied, lists the permission as
        // missing.
        if (PermissionUtil.checkPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
          missing.add(perm);
        }
      }
    } catch (Exception ex) {
      Monitor.logException(ex);
    }
    return missing;
  }

  /**
   * Refreshes the cached grants; the call-log and phone-state calls only update their fields while
   * those are still false.
   */
  void initPermissions() {
    hasCallLogPermission();
    hasPhoneStatePermission();
    wakeLockGranted =
        (PermissionUtil.checkPermission(context, android.Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED);

    // READ_LOGS is checked only up to JELLY_BEAN; on later versions logsGranted is forced to
    // false.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
      try {
        logsGranted =
            (PermissionUtil.checkPermission(context, android.Manifest.permission.READ_LOGS) == PackageManager.PERMISSION_GRANTED);
      } catch (final Exception e) {
        logsGranted = false;
      }
    } else {
      logsGranted = false;
    }

    // On M and later the usage-stats app op is checked only when the permission is declared; when
    // it is not, usageStatsEnabled keeps its earlier value, but hasUsageStatsAccess still reports
    // false because it also needs usageStatsDeclared.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      try {
        usageStatsDeclared = isPermissionDeclared(android.Manifest.permission.PACKAGE_USAGE_STATS);
        if (usageStatsDeclared) {
          usageStatsEnabled = checkUsageStatsAccess();
        }
      } catch (final Exception e) {
        usageStatsDeclared = false;
      }
    } else {
      usageStatsDeclared = false;
      usageStatsEnabled = false;
    }

    // Below N the manifest check runs only when checkBackgroundDataUsage(true) returns true, which
    // can happen only when AndroidEnv reports M; that call may scan installed apps and store a
    // flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || checkBackgroundDataUsage(true)) {
      try {
        networkUsageDeclared = isPermissionDeclared("android.permission.READ_NETWORK_USAGE_HISTORY");
      } catch (final Exception e) {
        networkUsageDeclared = false;
      }
    } else {
      networkUsageDeclared = false;
    }

    bluetoothGranted = (PermissionUtil.checkPermission(context, android.Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED);
  }

  @Override
  public boolean hasLocationPermissionWithBackground() {
    // Needs fine or coarse location plus background location; below Q any foreground grant is
    // enough, since background counts as granted there.
    return (hasFineLocationPermission() || hasCoarseLocationPermission()) && isBackgroundLocationGranted();
  }

  @Override
  public void checkManifestPermissions() {
    // Does nothing unless Diagnostics.isDebuggable reports true.
    if (!Diagnostics.isDebuggable(context)) {
      return;
    }
    // Only a missing required permission sets this false; missing optional permissions just log
    // information.
    boolean result = true;
    try {
      final List<String> permissions = getRegisteredPermissions();
      for (final String permission : getRequiredPermissions()) {
        if (!permissions.contains(permission)) {
          Diagnostics.Logger.log(LogCategory.PERMISSIONS,
              "Manifest permission check failed, permission " + permission +
                  " is not registered in the application manifest file.");
          result = false;
        }
      }
      for (final String permission : getOptionalPermissions()) {
        if (!permissions.contains(permission)) {
          // WAKE_LOCK gets its own message because it is tied to the speed test; other optional
          // permissions share a generic one.
          if (permission.equals(android.Manifest.permission.WAKE_LOCK)) {
            Diagnostics.Logger.log(LogCategory.PERMISSIONS,
                "Manifest permission check information: Permission " + permission +
                    " is required if you use the speed test feature.");
          } else {
            Diagnostics.Logger.log(LogCategory.PERMISSIONS,
                "Manifest permission check information: Permission " + permission +
                    " may enable further measurements on some Android versions.");
          }
        }
      }
    } catch (Exception e) {
      result = false;
      Monitor.logException(e);
    }

    if (result) {
      Diagnostics.Logger.log(LogCategory.PERMISSIONS,
          "Manifest permission check completed successfully, all mandatory permissions registered in the manifest file.");
    } else {
      Diagnostics.Logger.log(LogCategory.PERMISSIONS,
          "Manifest permission check failed.");
    }
  }

  @Override
  public boolean hasRequiredPermissions() {
    try {
      // Below M, where permissions are granted at install time, the first result is reused; on M
      // and later every call recomputes, since runtime grants can change.
      if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) && (requiredPermissionsResult != null)) {
        return requiredPermissionsResult;
      }
      /* Read all permissions */
      hasCoarseLocationPermission();
      hasFineLocationPermission();
      isBackgroundLocationGranted();
      initPermissions();
      requiredPermissionsResult = hasNoMissingPermissions();
    } catch (final Exception e) {
      Monitor.logException(e);
      // On failure false is stored, and below M that false is then returned on every later call.
      requiredPermissionsResult = false;
    }
    return requiredPermissionsResult;
  }

  @Override
  public boolean hasBluetoothPermission() {
    return bluetoothGranted;
  }

  @Override
  public boolean hasLocationPermissionWithoutBackground() {
    // True only when foreground location is granted and background is not; below Q background
    // counts as granted, so this is always false there.
    return (hasFineLocationPermission() || hasCoarseLocationPermission()) && !isBackgroundLocationGranted();
  }

  @Override
  public boolean hasFineLocationPermission() {
    if (!fineLocationGranted) {
      fineLocationGranted =
          (PermissionUtil.checkPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
              PackageManager.PERMISSION_GRANTED);
    }
    return fineLocationGranted;
  }

  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public boolean checkUsageStatsAccess() {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        return false;
      }
      final AppUsageStats.AppUsageQuery query =
          AndroidEnv.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
      final int mode = AndroidEnv.getAppOps()
          .checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, query.getUid(), query.getPackageName());
      final boolean granted = (mode == AppOpsManager.MODE_ALLOWED);
      usageStatsEnabled = granted;
      return granted;
    } catch (final Exception e) {
      return false;
    }
  }

  @Override
  public boolean hasCoarseLocationPermission() {
    if (!coarseLocationGranted) {
      coarseLocationGranted =
          (PermissionUtil.checkPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
              PackageManager.PERMISSION_GRANTED);
    }
    return coarseLocationGranted;
  }

  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public void initUsageStatsFlag() {
    // Stores true only on M and only when no flag is stored yet, so an earlier stored false is
    // left as is.
    if ((AndroidEnv.getSdkInt() == Build.VERSION_CODES.M) && (DataTransferStats.getUsageStatsFlag() == null)) {
      DataTransferStats.setUsageStatsFlag(true);
    }
  }

  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public boolean checkBackgroundDataUsage(boolean detectNonAppUsage) {
    if (AndroidEnv.getSdkInt() != Build.VERSION_CODES.M) {
      return false;
    }
    final Boolean flag = DataTransferStats.getUsageStatsFlag();
    if (flag != null) {
      return flag;
    }
    if (detectNonAppUsage) {
      try {
        final List<AppUsageStats.AppUsageEntry> entries = Monitor.getInstance().getInstalledApps();
        final int appUid = context.getApplicationInfo().uid;
        // A uid of -1 returns false without storing anything, so the next call scans again.
        if (appUid == -1) {
          return false;
        }
        // With an empty app list nothing is stored and true is returned below, so later calls
        // repeat the scan.
        if (!entries.isEmpty()) {
          final long now = Clock.now();
          for (final AppUsageStats.AppUsageEntry entry : entries) {
            // Any entry other than appUid with traffic above 0 bytes stores false and ends the
            // scan.
            if (entry.getUid() != appUid) {
              // Example: app uid 10100 and an entry with uid 10101 showing 0 mobile plus 2048 wifi
              // bytes gives 2048 > 0, so false is stored and returned; if every other uid shows 0,
              // the loop ends and true is stored.
              final long usage = TrafficStatsUtil.getMobileBytes(entry.getUid(), now) + TrafficStatsUtil.getWifiBytes(entry.getUid(), now);
              if (usage > 0) {
                DataTransferStats.setUsageStatsFlag(false);
                return false;
              }
            }
          }
          DataTransferStats.setUsageStatsFlag(true);
        }
      } catch (final Exception e) {
        Monitor.logException(e);
      }
      // Also reached after an exception, which returns true without storing a flag.
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void appendPermissionInfo(final StringBuilder sb) {
    if (sb == null) {
      return;
    }
    try {
      // Called first so the cached fields read below reflect a fresh refresh.
      final boolean hasRequiredPermissions = hasRequiredPermissions();
      StringBuilder details = new StringBuilder();
      // Output is "permissions{v{2}" followed by name{1 or 0} pairs; the brace appended at the end
      // closes the outer group.
      details.append("permissions{v{2}");
      details.append("hasRequiredPermissions{" + (hasRequiredPermissions ? 1 : 0) + "}");
      details.append("scPhoneState{" + (hasPhoneStatePermission() ? 1 : 0) + "}");
      details.append("scCallLog{" + (hasCallLogPermission() ? 1 : 0) + "}");
      details.append("scLogs{" + (hasLogsPermission() ? 1 : 0) + "}");
      details.append("scWakeLock{" + (hasWakeLockPermission() ? 1 : 0) + "}");
      details.append("scUsageStats{" + (hasUsageStatsAccess() ? 1 : 0) + "}");
      details.append("scReadNwUsage{" + (hasNetworkUsageAccess() ? 1 : 0) + "}");
      details.append("scFineLocation{" + (hasFineLocationPermission() ? 1 : 0) + "}");
      details.append("scCoarseLocation{" + (hasCoarseLocationPermission() ? 1 : 0) + "}");
      details.append("scBackgroundLocation{" + (isBackgroundLocationGranted() ? 1 : 0) + "}");
      details.append("scBluetooth{" + (hasBluetoothPermission() ? 1 : 0) + "}");
      List<String> declaredPermissions = getRegisteredPermissions();
      final String prefix = "android.permission.";
      // mfL counts every declared permission, but only entries starting with the prefix get an mf
      // line, keyed by their position in the full list: ["android.permission.INTERNET",
      // "custom.X", "android.permission.WAKE_LOCK"] gives mfL{3}mf0{INTERNET}mf2{WAKE_LOCK}.
      details.append("mfL{" + declaredPermissions.size() + "}");
      for (int i = 0; i < declaredPermissions.size(); i++) {
        String perm = declaredPermissions.get(i);
        if (perm.startsWith(prefix)) {
          // Braces are stripped from the name so it cannot break the brace-delimited format.
          details.append("mf" + i + "{"
              + perm.replace(prefix, "")
              .replace("{", "")
              .replace("}", "") + "}");
        }
      }
      details.append("}");
      // Details are appended to sb only after every step succeeds, so an exception leaves sb
      // unchanged.
      sb.append(details);
    } catch (Exception ex) {
      Monitor.logException(ex);
    }
  }

  /**
   * Built on the first call and cached, so later calls return the same list instance.
   */
  List<String> getRequiredPermissions() {
    if (requiredPermissionsCache != null) {
      return requiredPermissionsCache;
    }
    Monitor.getFeatureFlags();
    final List<String> permissions = new ArrayList<>();
    // Location
    permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
    permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);

    // Added on Q and later unless both device and target are R or newer: device R with target 29
    // adds it, device R with target 30 does not, and device Q always adds it.
    if (AndroidEnv.getSdkInt() >= Build.VERSION_CODES.Q
        && (AndroidEnv.getSdkInt() < Build.VERSION_CODES.R || context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.R)) {
      permissions.add(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }
    // Call-log
    if (isPermissionDeclared(android.Manifest.permission.READ_CALL_LOG)) {
      permissions.add(android.Manifest.permission.READ_CALL_LOG);
    }
    // Phone state
    permissions.add(android.Manifest.permission.READ_PHONE_STATE);
    // Internet
    permissions.add(android.Manifest.permission.INTERNET);
    // Network & Wifi
    permissions.add(android.Manifest.permission.ACCESS_NETWORK_STATE);
    permissions.add(android.Manifest.permission.ACCESS_WIFI_STATE);
    // Autostart
    permissions.add(android.Manifest.permission.RECEIVE_BOOT_COMPLETED);
    requiredPermissionsCache = permissions;
    return requiredPermissionsCache;
  }

  /**
   * Rebuilt on every call and reads the current feature flags, unlike the cached required list.
   */
  List<String> getOptionalPermissions() {
    final List<String> permissions = new ArrayList<>();
    FeatureFlags flags = Monitor.getFeatureFlags();
    // Wake-Lock
    permissions.add(android.Manifest.permission.WAKE_LOCK);
    // Call-log
    permissions.add(android.Manifest.permission.READ_CALL_LOG);
    // Apps
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && (flags.isAppsBgTputEnabled() || flags.isAppsInstalledEnabled() || flags.isAppsUsageEnabled()
        || flags.isAppsMobileDataEnabled() || flags.isAppsWifiDataEnabled())) {
      permissions.add(android.Manifest.permission.GET_TASKS);
    }
    // Usage Stats & Network Usage
    if (AndroidEnv.getSdkInt() >= Build.VERSION_CODES.M) {
      permissions.add(android.Manifest.permission.PACKAGE_USAGE_STATS);
      permissions.add("android.permission.READ_NETWORK_USAGE_HISTORY");
    }
    // Bluetooth
    permissions.add(android.Manifest.permission.BLUETOOTH);
    return permissions;
  }
}
