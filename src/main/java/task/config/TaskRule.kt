package task.config

/**
 * A rule that a remote task config may carry.
 */
interface TaskRule
