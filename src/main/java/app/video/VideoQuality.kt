package app.video

/**
 * Video resolutions by their height in lines.
 */
enum class VideoQuality(val value: Int) {
    SD(480),
    HD(720),
    FULL_HD(1080)
}
