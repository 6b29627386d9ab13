package com.tm.monitoring

import sdk.core.common.FileStore

/**
 * Writes the SDK's error list and log into its crash dump, then hands the crash on.
 */
class UncaughtHandler(private val previous: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, e: Throwable) {
        try {
            val sb = StringBuilder("crash{").append(e).append('}')
            Monitor.appendDump(sb)
            Monitor.appendLog(sb)
            FileStore.write(sb.toString().toByteArray(), "ro_crash.dump")
        } catch (ignored: Exception) {
        }
        previous?.uncaughtException(thread, e)
    }
}
