/*
 * Pairs an optional speed-test config with the common task fields, which are delegated to the
 * wrapped config.
 */
package task.config

import app.monitor.events.AutoSpeedTestConfig

data class AutoTestTaskConfig(val autoTestConfig: AutoSpeedTestConfig?, private val config: TaskConfigImpl) : TaskConfig by config
