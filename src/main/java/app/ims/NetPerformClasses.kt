/*
 * Gathers the NetPerform service and job service class objects in one place for code that needs
 * them as Class values.
 */
package app.ims

import com.ixvoza.netperform.runtime.NetPerformJobService
import com.ixvoza.netperform.runtime.NetPerformService

object NetPerformClasses {
    val serviceClass: Class<NetPerformService> = NetPerformService::class.java
    val jobServiceClass: Class<NetPerformJobService> = NetPerformJobService::class.java
}
