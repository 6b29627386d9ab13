/*
 * Lists the installed packages, fetched with no flags, as AppUsageStats entries; start fills the
 * list, and getEntries returns it, which stays empty until start runs.
 */
package sdk.core.usage

import app.ims.AndroidEnv
import app.sdk.apps.AppUsageStats

/**
 * The installed apps, read once the tracker starts.
 */
object AppUsage {
    class UsageTracker {
        private var entries: List<AppUsageStats.AppUsageEntry> = emptyList()

        fun start() {
            entries = AndroidEnv.appContext.packageManager.getInstalledPackages(0).map { AppUsageStats.AppUsageEntry(it) }
        }

        fun getEntries(): List<AppUsageStats.AppUsageEntry> = entries
    }
}
