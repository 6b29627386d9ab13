package sdk.core.state

/**
 * The SDK's phases and the events that move it between them.
 */
object Events {
    enum class Phase { IDLE, STARTING, ACTIVE, INACTIVE, HEARTBEAT }

    enum class Kind { MONITOR_STARTED, ACTIVATE }

    interface PhaseListener {
        fun onPhaseEntered(phase: Phase)

        fun onPhaseExited(phase: Phase)
    }
}
