package app.upload

import sdk.core.tasks.TaskListener

/**
 * Told when the opt-out event has been sent.
 */
interface OptOutCallback : TaskListener
