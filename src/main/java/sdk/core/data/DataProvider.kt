package sdk.core.data

import sdk.core.dispatch.EventDispatcher

/**
 * Where the SDK's tasks are scheduled and dispatched.
 */
class DataProvider(private val dispatcher: EventDispatcher) {
    fun dispatch(id: Long) = dispatcher.dispatch(id)
}
