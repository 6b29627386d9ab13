/*
 * Builds upload URLs from the custom or target base: one fixed test URL, plus per-chunk URLs that
 * rotate through four endpoint paths.
 */
package app.speedtest

import app.speedtest.SpeedTestConfig

class UploadTarget(private val config: SpeedTestConfig,target: TargetEntry) : TargetEntry(target.id,target.name,target.url,target.type) {
    override fun getBaseUrl(): String =
        if (config.isUlCustEnabled) config.ulCustUrl else targetBaseUrl

    /**
     * Fixed once at construction, whereas getChunkUrl re-reads getBaseUrl on every call.
     */
    private val testFileUrl = "${getBaseUrl()}/testfolder/ds3jhgs7.php"

    // Chunks are spread over the upload endpoints in turn
    fun getChunkUrl(chunkNr: Int): String {
        // chunkNr must be non-negative. For example, chunk 5 gives 5 % 4 = 1, which selects the
        // _02 path.
        return getBaseUrl() + chunkPaths[chunkNr % chunkPaths.size]
    }

    val testUrl: String
        get() = testFileUrl

    constructor() : this(SpeedTestConfig(), TargetEntry())

    companion object {
        private val chunkPaths = arrayOf(
            "/testfolder/ds3jhgs7_01.php",
            "/testfolder/ds3jhgs7_02.php",
            "/testfolder/ds3jhgs7_03.php",
            "/testfolder/ds3jhgs7_04.php"
        )
    }
}
