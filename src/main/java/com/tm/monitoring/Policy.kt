package com.tm.monitoring

/**
 * How the event router treats events: all of them, or none while restricted.
 */
enum class Policy { DEFAULT, RESTRICTED }
