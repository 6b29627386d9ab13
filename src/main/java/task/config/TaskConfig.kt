package task.config

import com.tm.monitoring.Monitor
import org.json.JSONObject

/**
 * The task config interface.
 */
interface TaskConfig {

    enum class TaskType(private val value: String) {
        Unknown(""),
        DeleteTask("delete_tasks"),
        EventTask("event_task"),
        AutoTestTask("autotest_task"),
        ConnectionTestTask("conn_test");

        /**
         * Returns the string value rather than the constant name, so fromValue can map it back.
         */
        override fun toString(): String {
            return value
        }

        /**
         * Matching is exact and case-sensitive. Unmatched strings give Unknown.
         */
        companion object Lookup {
            fun fromValue(value: String): TaskType {
                return when (value) {
                    "autotest_task" -> AutoTestTask
                    "event_task" -> EventTask
                    "conn_test" -> ConnectionTestTask
                    "delete_tasks" -> DeleteTask
                    else -> Unknown
                }
            }
        }
    }

    companion object

    /**
     * The original JSON data.
     */
    val jsonData: JSONObject

    /**
     * The task type.
     *
     * Values:
     *
     * @see [TaskConfig.TaskType.DeleteTask]
     * @see [TaskConfig.TaskType.EventTask]
     * @see [TaskConfig.TaskType.AutoTestTask]
     * @see [TaskConfig.TaskType.ConnectionTestTask]
     */
    val type: TaskType

    /**
     * The human readable name to identify the task.
     */
    val name: String

    /**
     * The identifier of the task.
     */
    val identifier: String

    /**
     * Contains a general hint on which RAT the task will run.
     */
    val ratType: String

    /**
     * The timestamp when the task can start.
     */
    val startTs: Long

    /**
     * The timestamp when the task should end.
     */
    val endTs: Long

    /**
     * The state of the task; 1 means active.
     */
    var state: Int

    /**
     * The tx interval of the task.
     */
    val txInterval: Int

    /**
     * Element which holds information related to the notification, or `null`.
     */
    val actionElement: ActionElement?

    /**
     * Element which holds the gps coordinates.
     */
    val geoFencingElement: GeoFencingElement

    /**
     * Control the task behaviour.
     */
    val taskRule: TaskRule?

    /**
     * Determines whether this task state is active (1).
     */
    val isActive: Boolean get() = state == 1

    /**
     * Determines whether task has an [ActionElement].
     */
    val hasActionElement: Boolean get() = actionElement != null

    /**
     * Determines whether the task's [GeoFencingElement] is set.
     */
    val hasValidGeoFencing: Boolean get() = geoFencingElement.isSet()

    /**
     * Determines whether task has a [TaskRule]
     */
    val hasTaskRule: Boolean get() = taskRule != null

    /**
     * Zero or negative means no interval.
     */
    val hasTxInterval: Boolean get() = txInterval > 0

    /**
     * Both timestamps must be positive. startTs and endTs are not compared with each other.
     */
    val hasValidTimeRange: Boolean get() = startTs > 0 && endTs > 0

    /**
     * The state is set to active before scheduling, so the provider already sees isActive as true.
     * This mutates the config.
     */
    fun start() {
        state = 1
        Monitor.getInstance().provider.schedule(this)
    }
}
