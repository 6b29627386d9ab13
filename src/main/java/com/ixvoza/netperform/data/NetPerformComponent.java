/*
 * Keeps a static version name and code for the component; updateComponentInfo overwrites both
 * together after a null check on the name, and hasInfo compares them against their initial values.
 */
package com.ixvoza.netperform.data;

import app.sdk.core.log.ApiCallLogger;
import app.sdk.core.Checks;

public class NetPerformComponent {

    private static String  version = "";
    private static int versionCode = -1;

    public static String getVersion() {
        return version;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    public static boolean hasInfo() {
        // Either value alone counts, so updateComponentInfo("", 5) still makes this true.
        return !version.isEmpty() || versionCode != -1;
    }

    public static void updateComponentInfo(String version, int versionCode) {
        Checks.checkNotNull(version, "version");
        NetPerformComponent.version = version;
        NetPerformComponent.versionCode =  versionCode;
        ApiCallLogger.logInfo("NetPerformComponent", "updateComponentInfo", "v=" + version, ApiCallLogger.currentTime());
    }
}
