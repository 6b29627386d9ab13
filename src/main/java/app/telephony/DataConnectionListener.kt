package app.telephony

import android.telephony.PreciseDataConnectionState
import e.d.cell.CellIdentitySnapshot

interface DataConnectionListener {
    fun onCellIdentity(cellIdentity: CellIdentitySnapshot, chosenPlmn: String, first: Int, second: Int, third: Int, subscriptionId: Int)
    fun onPreciseState(state: PreciseDataConnectionState, subscriptionId: Int)
}
