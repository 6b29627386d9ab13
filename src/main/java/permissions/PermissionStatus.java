/*
 * Declares the permission and manifest checks the SDK asks about, covering the call log, phone
 * state, logs, usage stats, network usage, Bluetooth and location with and without background
 * access.
 */
package permissions;

import java.util.List;

/**
 * What the app has been granted and has declared, as far as the SDK needs it.
 */
public interface PermissionStatus {
  boolean hasCallLogPermission();

  boolean hasPhoneStatePermission();

  boolean hasLogsPermission();

  boolean hasUsageStatsAccess();

  boolean isUsageStatsDeclared();

  boolean hasNetworkUsageAccess();

  boolean areRequiredPermissionsDeclared();

  boolean isNetworkUsageDeclared();

  List<String> getMissingPermissions();

  boolean hasLocationPermissionWithBackground();

  void checkManifestPermissions();

  boolean hasRequiredPermissions();

  boolean hasBluetoothPermission();

  boolean hasLocationPermissionWithoutBackground();

  boolean hasFineLocationPermission();

  boolean checkUsageStatsAccess();

  boolean hasCoarseLocationPermission();

  void initUsageStatsFlag();

  boolean checkBackgroundDataUsage(boolean detectNonAppUsage);

  /**
   * Writes a text summary of the permission state into the given builder.
   */
  void appendPermissionInfo(StringBuilder sb);
}
