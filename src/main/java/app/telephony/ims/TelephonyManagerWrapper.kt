package app.telephony.ims

import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import app.service.ServiceStateSnapshot
import e.d.cell.CellSnapshot

/**
 * One subscription's TelephonyManager. Reads that need a permission the app lacks give the empty
 * value instead of throwing.
 */
@Suppress("DEPRECATION")
class TelephonyManagerWrapper(val telephonyManager: TelephonyManager) {

    val subscriptionId: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) telephonyManager.subscriptionId else SubscriptionManager.getDefaultSubscriptionId()

    val simState: Int
        get() = telephonyManager.simState

    val isMultiSim: Boolean
        get() = telephonyManager.phoneCount > 1

    val serviceState: ServiceStateSnapshot
        get() {
            val state = try {
                telephonyManager.serviceState
            } catch (e: SecurityException) {
                null
            }
            return if (state != null) ServiceStateSnapshot(state) else ServiceStateSnapshot.empty()
        }

    /**
     * The precise data connection, registration failure and disconnect cause events need
     * carrier privileges.
     */
    fun isSupported(): Boolean {
        return telephonyManager.hasCarrierPrivileges()
    }

    fun getSnapshot(): CellSnapshot {
        val location = try {
            telephonyManager.cellLocation
        } catch (e: SecurityException) {
            null
        }
        val radioType = try {
            telephonyManager.dataNetworkType
        } catch (e: SecurityException) {
            TelephonyManager.NETWORK_TYPE_UNKNOWN
        }
        return CellSnapshot(location, CellSnapshot.Network.fromOperatorCode(telephonyManager.networkOperator), radioType)
    }

    fun listen(listener: PhoneStateListener, events: Int) {
        try {
            telephonyManager.listen(listener, events)
        } catch (e: SecurityException) {
            // Without the permission the events are not delivered.
        }
    }
}
