/*
 * Multiplexes one PhoneStateListener on the default subscription to any number of cell-location
 * and service-state listeners. Adding a listener replays the cached last event of each kind to it,
 * then starts the platform listener if it is not running. Every callback caches its new snapshot
 * and fans it out with the subscription id read at that moment. stop clears everything at once, so
 * listeners must register again afterwards.
 */
package app.telephony

import android.content.Context
import android.os.PowerManager
import android.telephony.CellLocation
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import app.core.Clock
import app.ims.AndroidEnv
import app.service.ServiceStateSnapshot
import app.signal.SignalStrength
import e.d.cell.CellSnapshot
import sdk.core.state.StateManager
import sdk.core.telephony.ActivationListener
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Listens to the default subscription's service state, signal strength and cell location while
 * anyone is registered, and hands each event to the registered listeners on the main thread; a
 * listener added later first gets the latest of each. The first event after listening starts
 * activates the monitor. The screen is interactive while the device is in use, so background
 * measurements run while it is not.
 */
@Suppress("DEPRECATION")
class PhoneObserver(context: Context, stateManager: StateManager) {

    /**
     * Reads PowerManager on every call; nothing is cached.
     */
    class ScreenState(private val powerManager: PowerManager) {
        fun isInteractive(): Boolean {
            return powerManager.isInteractive
        }
    }

    private val telephonyManager = AndroidEnv.getTelephonyManager()
    private val screenState = ScreenState(context.getSystemService(Context.POWER_SERVICE) as PowerManager)
    /**
     * Written from main-thread callbacks and from stop.
     */
    @Volatile
    private var activated = false
    private val speedometers = SpeedometerRegistry()
    private var activationListener: ActivationListener? = null
    /**
     * Copy-on-write lists let a callback iterate while listeners are added or removed from other
     * threads.
     */
    private val cellLocationListeners = CopyOnWriteArrayList<CellLocationListener>()
    private val serviceStateListeners = CopyOnWriteArrayList<ServiceStateListener>()
    /**
     * Changed only inside the synchronized startListening and stop.
     */
    private var listening = false
    @Volatile
    private var lastServiceState: ServiceStateSnapshot? = null
    @Volatile
    private var lastSignal: SignalStrength? = null
    @Volatile
    private var lastCell: CellSnapshot? = null

    private val phoneStateListener = object : PhoneStateListener(context.mainExecutor) {
        override fun onServiceStateChanged(serviceState: ServiceState) {
            onEvent()
            val snapshot = ServiceStateSnapshot(serviceState)
            lastServiceState = snapshot
            // The subscription id is read per event, not stored.
            val subscriptionId = telephonyManager.subscriptionId
            for (listener in serviceStateListeners) {
                listener.onServiceStateChanged(snapshot, subscriptionId)
            }
        }

        override fun onSignalStrengthsChanged(signalStrength: android.telephony.SignalStrength) {
            onEvent()
            // Each sample is stamped with the current time and the network from a fresh snapshot.
            val sample = SignalStrength.from(Clock.now(), signalStrength, telephonyManager.getSnapshot().network)
            lastSignal = sample
            val subscriptionId = telephonyManager.subscriptionId
            for (listener in cellLocationListeners) {
                listener.onSignalStrengthChanged(sample, subscriptionId)
            }
        }

        override fun onCellLocationChanged(location: CellLocation?) {
            onEvent()
            val current = telephonyManager.getSnapshot()
            // Combines the reported location with the network and radio type read now, not at the
            // time the platform sent the event.
            val snapshot = CellSnapshot(location, current.network, current.radioTypeId)
            lastCell = snapshot
            val subscriptionId = telephonyManager.subscriptionId
            for (listener in cellLocationListeners) {
                listener.onCellLocationChanged(snapshot, subscriptionId)
            }
        }
    }

    /**
     * Only the first event after construction or after stop calls onActivated.
     */
    private fun onEvent() {
        if (!activated) {
            activated = true
            activationListener?.onActivated()
        }
    }

    @Synchronized
    private fun startListening() {
        if (!listening) {
            listening = true
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE or
                    PhoneStateListener.LISTEN_SIGNAL_STRENGTHS or PhoneStateListener.LISTEN_CELL_LOCATION)
        }
    }

    fun setListener(listener: ActivationListener) {
        // Holds a single listener; a second call replaces the first.
        activationListener = listener
    }

    fun getScreenState(): ScreenState {
        return screenState
    }

    /**
     * The speed tests running now.
     */
    fun getSpeedometerRegistry(): SpeedometerRegistry = speedometers

    fun register(listener: CellLocationListener) {
        addCellLocationListener(listener)
    }

    fun unregister(listener: CellLocationListener) {
        // The platform listener stays registered even when no listener is left, until stop is
        // called.
        cellLocationListeners.remove(listener)
    }

    fun addCellLocationListener(listener: CellLocationListener) {
        // addIfAbsent makes a duplicate add a no-op, so a listener gets the replay only once. The
        // replay runs on the caller's thread and before listening starts.
        if (cellLocationListeners.addIfAbsent(listener)) {
            lastCell?.let { listener.onCellLocationChanged(it, telephonyManager.subscriptionId) }
            lastSignal?.let { listener.onSignalStrengthChanged(it, telephonyManager.subscriptionId) }
        }
        startListening()
    }

    fun addServiceStateListener(listener: ServiceStateListener) {
        // Same rule as for cell listeners: only a newly added listener gets the cached state.
        if (serviceStateListeners.addIfAbsent(listener)) {
            lastServiceState?.let { listener.onServiceStateChanged(it, telephonyManager.subscriptionId) }
        }
        startListening()
    }

    /**
     * Stops listening and forgets every listener; the next registration listens again.
     */
    @Synchronized
    fun stop() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        listening = false
        // Reset so the first event after the next registration activates again.
        activated = false
        lastServiceState = null
        lastSignal = null
        lastCell = null
        cellLocationListeners.clear()
        serviceStateListeners.clear()
        // Called on every stop, even when no event ever activated the observer.
        activationListener?.onDeactivated()
    }
}
