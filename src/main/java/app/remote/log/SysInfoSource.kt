/*
 * Adds the device maker, model, Android release and API level to a report under "sysInfo". hasData
 * holds only when the model string is non-empty.
 */
package app.remote.log

import android.os.Build
import app.json.JsonObject

/**
 * The device and system block of a speed-test report.
 */
class SysInfoSource {

    fun hasData(): Boolean = Build.MODEL.isNotEmpty()

    fun writeTo(json: JsonObject) {
        val info = JsonObject()
        info.putString("manufacturer", Build.MANUFACTURER)
        info.putString("model", Build.MODEL)
        info.putString("os", Build.VERSION.RELEASE)
        info.putInt("sdk", Build.VERSION.SDK_INT)
        json.putObject("sysInfo", info)
    }
}
