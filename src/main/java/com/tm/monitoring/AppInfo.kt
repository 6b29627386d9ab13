/*
 * Builds the host app's details from the package manager. appName is the app's label and appKey is
 * the package name. appId is the package name and versionName joined by "/", for example
 * "pkg/1.2".
 */
package com.tm.monitoring

import android.content.Context
import android.content.pm.PackageInfo

/**
 * The host app as the SDK reports it.
 */
class AppInfo private constructor(
    @JvmField val appName: String,
    @JvmField val appKey: String,
    @JvmField val appId: String,
    @JvmField val versionCode: Int,
) {
    companion object {
        @JvmStatic
        fun load(context: Context): AppInfo {
            val pm = context.packageManager
            val info: PackageInfo = pm.getPackageInfo(context.packageName, 0)
            val name = context.applicationInfo.loadLabel(pm).toString()
            return AppInfo(name, context.packageName, context.packageName + "/" + info.versionName, info.versionCode)
        }
    }
}
