package app.net

import android.content.Context
import app.config.CoreConfig
import app.storage.IStorage
import java.io.File

/**
 * The SDK's record store: the modules' records (one a line, the newest [limit] kept) and the ids
 * of the remote tasks already processed.
 */
class RecordStore(private val context: Context, config: CoreConfig) : IStorage {
    private val records = File(context.filesDir, "ro_records.dat")
    private val processed = context.getSharedPreferences(config.localPrefsName + ".tasks", Context.MODE_PRIVATE)
    private var limit = 100

    @Volatile
    var isEnabled = true

    override fun setLimit(limit: Int) {
        this.limit = limit
    }

    @Synchronized
    override fun saveRecords(records: List<Any>) {
        if (!isEnabled) return
        val lines = (if (this.records.exists()) this.records.readLines() else emptyList()) + records.map { it.toString() }
        this.records.writeText(lines.takeLast(limit).joinToString("\n", postfix = "\n"))
    }

    fun isProcessed(taskId: Long): Boolean = processed.contains(taskId.toString())

    fun markProcessed(taskId: Long, ts: Long) {
        processed.edit().putLong(taskId.toString(), ts).apply()
    }
}
