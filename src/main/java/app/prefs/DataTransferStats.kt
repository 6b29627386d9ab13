package app.prefs

/**
 * The SDK's stored state: the user's opt-in choice and when it was recorded, the uploads made,
 * the usage-stats finding, the last network state and the router MAC prefixes.
 */
object DataTransferStats {

    private val optInStateDelegate = PrefDelegate("KEY_OPT_IN_STATE", -1)
    private var optInState by optInStateDelegate

    private val optInTimestampDelegate = PrefDelegate("KEY_OPT_IN_TS", -1L)
    private var optInTs by optInTimestampDelegate

    private val usageStatsFlagDelegate = PrefDelegate("KEY_USAGE_STATS_FLAG", -1)
    private var usageStatsFlag by usageStatsFlagDelegate

    private val lastTransferTsDelegate = PrefDelegate("KEY_LAST_TRANSFER_TS", 0L)
    private var lastTransfer by lastTransferTsDelegate

    private val totalCountDelegate = PrefDelegate("KEY_TRANSFER_COUNT", 0)
    private var transferCount by totalCountDelegate

    private val currentNetworkTypeDelegate = PrefDelegate("KEY_CURRENT_NW_TYPE", 0)
    @JvmStatic
    var currentNetworkType by currentNetworkTypeDelegate

    private val easyboxPrefixesDelegate = PrefDelegate("KEY_EASYBOX_PREFIXES", "")
    @JvmStatic
    var easyboxPrefixes by easyboxPrefixesDelegate

    private val fritzboxPrefixesDelegate = PrefDelegate("KEY_FRITZBOX_PREFIXES", "")
    @JvmStatic
    var fritzboxPrefixes by fritzboxPrefixesDelegate

    /** null until the user has chosen. */
    @JvmStatic
    fun getOptedIn(): Boolean? = when (optInState) {
        1 -> true
        0 -> false
        else -> null
    }

    @JvmStatic
    fun setOptInOutState(state: Int) {
        optInState = state
    }

    @JvmStatic
    fun getOptInTimestamp(): Long = optInTs

    @JvmStatic
    fun setOptInTimestamp(ts: Long) {
        optInTs = ts
    }

    @JvmStatic
    fun getUsageStatsFlag(): Boolean? = if (usageStatsFlag < 0) null else usageStatsFlag == 1

    @JvmStatic
    fun setUsageStatsFlag(flag: Boolean) {
        usageStatsFlag = if (flag) 1 else 0
    }

    @JvmStatic
    fun getLastTransferTs(): Long = lastTransfer

    /** Records a successful upload. */
    @JvmStatic
    fun setLastTransferTs(ts: Long) {
        lastTransfer = ts
        transferCount += 1
    }

    @JvmStatic
    fun getTotalCount(): Int = transferCount

    /** Forgets the recorded opt-in and the uploads, as for a new user. */
    @JvmStatic
    fun reset() {
        optInTs = -1L
        lastTransfer = 0L
        transferCount = 0
    }
}
