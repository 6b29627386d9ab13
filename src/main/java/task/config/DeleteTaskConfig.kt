/*
 * Holds the delete criteria (type, name, id, time range and states) alongside the delegated common
 * task fields.
 */
package task.config

data class DeleteTaskConfig(
    val typeToDelete: String,
    val nameToDelete: String,
    val idToDelete: String,
    val startTsToDelete: Long,
    val endTsToDelete: Long,
    val statesToDelete: Int,
    private val config: TaskConfigImpl
): TaskConfig by config
