/*
 * Keeps the last 20 caught exceptions as "time|exception" strings, oldest first. Both methods are
 * synchronized, so recording and dumping can run on different threads.
 */
package com.tm.monitoring

import app.core.Clock
import java.util.ArrayDeque

/**
 * The last errors the SDK caught, for its crash dump.
 */
class ErrorCollector {
    private val errors = ArrayDeque<String>()

    @Synchronized
    fun record(e: Exception) {
        // When the list is full, the oldest entry is dropped, so the 21st error pushes out the
        // first.
        if (errors.size == MAX) errors.removeFirst()
        errors.addLast("${Clock.now()}|$e")
    }

    @Synchronized
    fun append(sb: StringBuilder) {
        sb.append("errors{")
        errors.forEach { sb.append("e{").append(it).append('}') }
        sb.append('}')
    }

    private companion object {
        const val MAX = 20
    }
}
