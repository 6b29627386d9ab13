/*
 * Receives call state and call disconnect causes, each tagged with a subscription id.
 */
package app.telephony

import android.telephony.ims.ImsReasonInfo

interface ImsListener {
    fun onCallDisconnectCause(disconnectCause: Int, preciseDisconnectCause: Int, subscriptionId: Int)
    fun onImsCallDisconnectCause(imsReasonInfo: ImsReasonInfo, subscriptionId: Int)
    fun onCallState(state: Int, phoneNumber: String?, subscriptionId: Int)
}
