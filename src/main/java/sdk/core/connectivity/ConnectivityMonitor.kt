package sdk.core.connectivity

/**
 * The SDK's connectivity mode. Task ids from EVENT_BASE on are connectivity events: the offset
 * selects the mode.
 */
class ConnectivityMonitor {
    private var started = false
    private var mode = ConnectivityType.Mode.ALL

    fun start() {
        started = true
    }

    fun isEnabledFor(mode: ConnectivityType.Mode): Boolean = started && this.mode == mode

    fun handleTrigger(id: Long) {
        if (isConnectivityEvent(id)) mode = ConnectivityType.Mode.values()[(id - EVENT_BASE).toInt()]
    }

    companion object {
        const val EVENT_BASE = 0x7F000000L

        @JvmStatic
        fun isConnectivityEvent(id: Long): Boolean = id - EVENT_BASE in 0 until ConnectivityType.Mode.values().size
    }
}
