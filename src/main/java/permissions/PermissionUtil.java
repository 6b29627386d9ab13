/*
 * Checks a permission for this app's own process and uid, returning the platform's grant constant,
 * not a boolean.
 */
package permissions;

import android.content.Context;
import android.os.Process;

public final class PermissionUtil {
  private PermissionUtil() {
  }

  /**
   * PackageManager.PERMISSION_GRANTED (0) when this process holds the permission.
   */
  public static int checkPermission(Context context, String permission) {
    return context.checkPermission(permission, Process.myPid(), Process.myUid());
  }
}
