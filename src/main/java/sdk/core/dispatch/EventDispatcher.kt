package sdk.core.dispatch

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands the ids of accepted remote tasks to the handlers that run them.
 */
class EventDispatcher(val config: DispatchConfig) {
    private val handlers = CopyOnWriteArrayList<Handler>()

    fun interface Handler {
        fun onDispatch(id: Long)
    }

    fun addHandler(handler: Handler) {
        handlers.add(handler)
    }

    fun dispatch(id: Long) = handlers.forEach { it.onDispatch(id) }
}
