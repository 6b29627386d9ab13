package sdk.core.state

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's state machine: begin() starts (IDLE/INACTIVE -> STARTING), MONITOR_STARTED or ACTIVATE
 * make a start ACTIVE, clear() stops (-> INACTIVE), heartbeat() passes through HEARTBEAT while
 * the SDK isn't running.
 */
class StateManager private constructor(private val phaseListener: Events.PhaseListener) {

    @Volatile
    var phase: Events.Phase = Events.Phase.IDLE
        private set

    private val listeners = CopyOnWriteArrayList<Events.PhaseListener>()

    @Synchronized
    fun begin() {
        if (phase == Events.Phase.IDLE || phase == Events.Phase.INACTIVE) moveTo(Events.Phase.STARTING)
    }

    @Synchronized
    fun fire(kind: Events.Kind) {
        if (phase == Events.Phase.STARTING) moveTo(Events.Phase.ACTIVE)
    }

    @Synchronized
    fun clear() {
        if (phase != Events.Phase.INACTIVE) moveTo(Events.Phase.INACTIVE)
    }

    @Synchronized
    fun heartbeat() {
        if (phase == Events.Phase.IDLE || phase == Events.Phase.INACTIVE) {
            val previous = phase
            moveTo(Events.Phase.HEARTBEAT)
            moveTo(previous)
        }
    }

    /** Adds a listener once; one added while ACTIVE hears of it at once. */
    @Synchronized
    fun addListener(listener: Events.PhaseListener) {
        if (listeners.addIfAbsent(listener) && phase == Events.Phase.ACTIVE) listener.onPhaseEntered(phase)
    }

    private fun moveTo(next: Events.Phase) {
        val previous = phase
        phase = next
        phaseListener.onPhaseExited(previous)
        listeners.forEach { it.onPhaseExited(previous) }
        phaseListener.onPhaseEntered(next)
        listeners.forEach { it.onPhaseEntered(next) }
    }

    companion object {
        @JvmStatic
        fun create(listener: Events.PhaseListener) = StateManager(listener)
    }
}
