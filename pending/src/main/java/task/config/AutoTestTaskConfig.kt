package task.config

import app.monitor.events.AutoTestConfig

/**
 * All TaskConfig members, including writes to state, are forwarded to config. autoTestConfig may
 * be null.
 */
data class AutoTestTaskConfig(val autoTestConfig: AutoTestConfig?, private val config: TaskConfigImpl) : TaskConfig by config
