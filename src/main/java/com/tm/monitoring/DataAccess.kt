package com.tm.monitoring

import app.net.RecordStore

/**
 * Whether the session's data may be stored.
 */
class DataAccess(private val session: TmDataLogger?, private val storage: RecordStore?) {
    fun setEnabled(enabled: Boolean) {
        storage?.isEnabled = enabled
    }
}
