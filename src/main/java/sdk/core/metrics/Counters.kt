package sdk.core.metrics

/**
 * Counts of the SDK's uploads in this process.
 */
class Counters {
    var sent = 0
}
