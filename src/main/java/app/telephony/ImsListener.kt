package app.telephony

import android.telephony.ims.ImsReasonInfo

/**
 * Each callback carries the subscription id of the monitored telephony manager, read at dispatch
 * time.
 */
interface ImsListener {
    fun onImsStatus(first: Int, second: Int, subscriptionId: Int)
    fun onImsReason(imsReasonInfo: ImsReasonInfo, subscriptionId: Int)
    fun onImsEvent(first: Int, second: String?, subscriptionId: Int)
}
