/*
 * Adds a connection-test interval and GPS flag to the delegated common task fields.
 */
package task.config

data class ConnTestTaskConfig(
    val connTestInterval: Long,
    val isConnTestGpsLocationEnabled: Boolean,
    private val config: TaskConfigImpl
): TaskConfig by config {
    /**
     * A zero or negative interval counts as not set.
     */
    val isConnTestIntervalPositive: Boolean get() = connTestInterval > 0
}
