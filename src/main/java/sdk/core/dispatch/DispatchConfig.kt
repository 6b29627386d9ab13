package sdk.core.dispatch

import app.config.CoreConfig

/**
 * The part of the config that the event dispatcher works with.
 */
class DispatchConfig(val config: CoreConfig)
