package sdk.core.tracking

/**
 * A tracking state, by id.
 */
class TrackingState(val id: Int) {
    companion object {
        @JvmField
        val DEFAULT = TrackingState(0)
    }
}
