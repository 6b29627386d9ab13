package app.telephony

import app.signal.SignalStrength
import e.d.cell.CellSnapshot

/**
 * Cell location and signal strength events of one subscription.
 */
interface CellLocationListener {
    fun onCellLocationChanged(location: CellSnapshot, subscriptionId: Int)
    fun onSignalStrengthChanged(signalStrength: SignalStrength, subscriptionId: Int)
}
