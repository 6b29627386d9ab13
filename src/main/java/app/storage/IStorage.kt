package app.storage

/**
 * Keeps a module's records, at most [setLimit] of them.
 */
interface IStorage {
    fun setLimit(limit: Int)

    fun saveRecords(records: List<Any>)
}
