package app.sdk.apps

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo

/**
 * The installed apps as the SDK sees them.
 */
object AppUsageStats {

    /** One installed package: its uid, declared services and requested permissions. */
    class AppUsageEntry(info: PackageInfo) {
        val uid: Int = info.applicationInfo?.uid ?: -1
        val packageName: String = info.packageName
        val serviceInfos: List<ServiceInfo> = info.services?.toList() ?: emptyList()
        val requestedPermissions: List<String> = info.requestedPermissions?.toList() ?: emptyList()
    }

    /** The application record of one package. */
    class AppUsageQuery(info: ApplicationInfo) {
        val uid: Int = info.uid
        val packageName: String = info.packageName
    }
}
