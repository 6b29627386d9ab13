/*
 * Gives subclasses one shared PhoneStateListener whose events are a bitmask built up by
 * startListening and reduced by stopListening. Each change re-registers the whole current mask.
 * Callbacks run inline on the delivering platform thread and forward to open no-op hooks that
 * subclasses override. Listener bookkeeping is separate: subclasses add listeners and read a
 * copied list to notify them.
 */
package app.telephony

import android.telephony.CellIdentity
import android.telephony.PhoneStateListener
import android.telephony.PreciseDataConnectionState
import android.telephony.TelephonyDisplayInfo
import android.telephony.ims.ImsReasonInfo
import app.telephony.ims.TelephonyManagerWrapper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Base of the monitors that listen to platform telephony events of one subscription and hand
 * them to their listeners. startListening and stopListening add and remove
 * PhoneStateListener.LISTEN_* events; the platform callbacks arrive under the names below.
 */
@Suppress("DEPRECATION")
abstract class TelephonyMonitor<L>(protected val telephonyManager: TelephonyManagerWrapper) {
    /**
     * addIfAbsent keeps duplicates out.
     */
    private val listeners = CopyOnWriteArrayList<L>()
    /**
     * The events currently registered with the platform.
     */
    private var events = PhoneStateListener.LISTEN_NONE

    /**
     * Runnable::run executes each callback inline on the delivering platform thread, not the main
     * thread, so the hooks must not assume the main thread.
     */
    private val phoneStateListener = object : PhoneStateListener(Runnable::run) {
        override fun onRegistrationFailed(cellIdentity: CellIdentity, chosenPlmn: String, domain: Int, causeCode: Int, additionalCauseCode: Int) {
            this@TelephonyMonitor.onRegistrationFailed(cellIdentity, chosenPlmn, domain, causeCode, additionalCauseCode)
        }

        override fun onPreciseDataConnectionStateChanged(dataConnectionState: PreciseDataConnectionState) {
            this@TelephonyMonitor.onPreciseDataConnectionStateChanged(dataConnectionState)
        }

        override fun onDisplayInfoChanged(telephonyDisplayInfo: TelephonyDisplayInfo) {
            this@TelephonyMonitor.onDisplayInfoChanged(telephonyDisplayInfo)
        }

        override fun onCallDisconnectCauseChanged(disconnectCause: Int, preciseDisconnectCause: Int) {
            this@TelephonyMonitor.onCallDisconnectCauseChanged(disconnectCause, preciseDisconnectCause)
        }

        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            this@TelephonyMonitor.onCallStateChanged(state, phoneNumber)
        }

        override fun onImsCallDisconnectCauseChanged(imsReasonInfo: ImsReasonInfo) {
            this@TelephonyMonitor.onImsCallDisconnectCauseChanged(imsReasonInfo)
        }
    }

    fun addListener(listener: L) {
        listeners.addIfAbsent(listener)
    }

    fun currentListeners(): List<L> {
        // A copy, so callers can iterate while the list changes.
        return ArrayList(listeners)
    }

    @Synchronized
    fun startListening(event: Int) {
        // OR adds the given bits to those already set. listen is called again even when the bit
        // was already present.
        events = events or event
        telephonyManager.listen(phoneStateListener, events)
    }

    @Synchronized
    fun stopListening(event: Int) {
        // AND with the inverse clears only the given bits; once no bits are left, LISTEN_NONE is
        // registered and all callbacks stop.
        events = events and event.inv()
        telephonyManager.listen(phoneStateListener, events)
    }

    /**
     * The subclass decides which events to pass to startListening.
     */
    abstract fun startMonitoring()

    abstract fun stopMonitoring()

    open fun onRegistrationFailed(cellIdentity: CellIdentity, chosenPlmn: String, domain: Int, causeCode: Int, additionalCauseCode: Int) {
    }

    open fun onPreciseDataConnectionStateChanged(state: PreciseDataConnectionState) {
    }

    open fun onDisplayInfoChanged(telephonyDisplayInfo: TelephonyDisplayInfo) {
    }

    open fun onCallDisconnectCauseChanged(disconnectCause: Int, preciseDisconnectCause: Int) {
    }

    open fun onCallStateChanged(state: Int, phoneNumber: String?) {
    }

    open fun onImsCallDisconnectCauseChanged(imsReasonInfo: ImsReasonInfo) {
    }
}
