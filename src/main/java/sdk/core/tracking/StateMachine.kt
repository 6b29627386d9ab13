package sdk.core.tracking

/**
 * A tracking state, by id.
 */
class StateMachine(val id: Int) {
    companion object {
        @JvmField
        val DEFAULT = StateMachine(0)
    }
}
