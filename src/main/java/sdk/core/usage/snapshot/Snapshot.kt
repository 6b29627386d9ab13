package sdk.core.usage.snapshot

/**
 * The session's state at one moment.
 */
class Snapshot(val timestamp: Long, val sessionStart: Long, val running: Boolean)
