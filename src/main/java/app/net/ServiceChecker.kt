package app.net

import android.app.Service
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import app.ims.AndroidEnv
import app.ims.NetPerformClasses
import app.sdk.apps.AppUsageStats
import com.tm.monitoring.Monitor

/**
 * Check whether the manifest declares the service class and, from Lollipop on,
 * also the job service class.
 */
object ServiceChecker {
    @JvmStatic
    fun hasRequiredServices(context: Context): Boolean {
        val result = try {
            AndroidEnv.getPackageManager().getPackageInfo(context.packageName, PackageManager.GET_SERVICES)
        } catch (e: Exception) {
            //log exception in case this is not possible. This should always work.
            Monitor.logException(e)
            // If the package info cannot be read, the services count as missing.
            return false
        }

        val hasService = hasService(result, NetPerformClasses.serviceClass)
        // Before Lollipop only the service class is required. From Lollipop on, the job service
        // must also be declared.
        return if (AndroidEnv.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
            hasService && hasService(result, NetPerformClasses.jobServiceClass)
        } else {
            hasService
        }
    }


    private fun hasService(
        packageInfo: AppUsageStats.AppUsageEntry,
        clazz: Class<out Service>
    ): Boolean {
        val serviceName = clazz.name
        var found = false
        // Matches the fully qualified class name against each declared service name.
        for (serviceInfo in packageInfo.serviceInfos) {
            if (serviceInfo.name == serviceName) {
                found = true
            }
        }
        return found
    }
}
