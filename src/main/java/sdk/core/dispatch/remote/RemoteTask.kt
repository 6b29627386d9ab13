package sdk.core.dispatch.remote

/**
 * A task that the backend or a push message asks the SDK to run.
 */
class RemoteTask(
    private val id: Long,
    private val timestamp: Long,
    private val maxAge: Long,
    private val source: Source,
    private val campaignId: String,
) {
    private var lastProcessedTimestamp = -1L

    enum class Source(private val code: Int) {
        BACKEND(0), PUSH(1);

        fun getCode() = code
    }

    fun getId() = id

    fun getTimestamp() = timestamp

    fun getMaxAge() = maxAge

    fun getSource() = source

    fun getCampaignId() = campaignId

    fun getLastProcessedTimestamp() = lastProcessedTimestamp

    fun setLastProcessedTimestamp(ts: Long) {
        lastProcessedTimestamp = ts
    }
}
