package sdk.core.common

import android.content.Context
import android.os.Process

/**
 * The process facts the SDK's crash dump carries.
 */
class LogBuffer(private val context: Context) {
    fun append(sb: StringBuilder) {
        sb.append("log{pkg{").append(context.packageName).append("}pid{").append(Process.myPid()).append("}}")
    }
}
