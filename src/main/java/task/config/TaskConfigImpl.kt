/*
 * Holds every TaskConfig field, and its defaults describe an unknown, inactive task with no time
 * range, geofence, rule or action.
 */
package task.config

import org.json.JSONObject

/**
 * The task-specific config classes wrap this class and delegate to it.
 */
data class TaskConfigImpl(
    override val jsonData: JSONObject = JSONObject(),
    override val type: TaskConfig.TaskType = TaskConfig.TaskType.Unknown,
    override val name: String = "",
    override val identifier: String = "",
    override val ratType: String = "",
    override val startTs: Long = 0,
    override val endTs: Long = 0,
    override val txInterval: Int = 0,
    override var state: Int = 0,
    override val geoFencingElement: GeoFencingElement = GeoFencingElement(),
    override val taskRule: TaskRule? = null,
    override val actionElement: ActionElement? = null
): TaskConfig
