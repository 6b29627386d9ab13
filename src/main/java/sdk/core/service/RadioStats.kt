package sdk.core.service

import app.core.Clock

/**
 * Radio statistics of the session since [since].
 */
class RadioStats {
    var since = Clock.now()
        private set

    fun reset() {
        since = Clock.now()
    }
}
