/*
 * Drives one video playback through a MediaPlayer and turns the player's callbacks into handler
 * messages and summary figures. start names the stream, then load attaches listeners that time
 * preparation, count buffering stalls and schedule the end of playback. endWith only posts an
 * outcome message. finish computes the totals and releases the player, and fillJson writes those
 * totals with preInfo merged before them and postInfo after them.
 */
package app.speedtest

import android.content.Context
import android.media.MediaPlayer
import android.net.TrafficStats
import android.net.Uri
import android.os.Handler
import android.util.Size
import app.core.Clock
import app.json.JsonObject
import com.tm.monitoring.Monitor

/**
 * The video step: plays the configured stream for the configured duration and measures its
 * startup time (700), stalls (716 count, 718 duration), playback time and bitrate. It ends with
 * 709 (played), 722 (player error) or 725 (cancelled); the runner posts 723 when load fails.
 */
class VideoTest(private val config: SpeedTestConfig, private val handler: Handler, mediaPlayer: MediaPlayer?) {
    /**
     * A player passed in is used as is, otherwise a new one is made; finish releases it in either
     * case.
     */
    private val player: MediaPlayer = mediaPlayer ?: MediaPlayer()
    private var preInfo: JsonObject? = null
    private var postInfo: JsonObject? = null
    /**
     * Clock timestamps where 0 means not reached yet, which finish and the buffering-end branch
     * test for.
     */
    private var loadTs = 0L
    private var playTs = 0L
    private var stallTs = 0L
    /**
     * Device-wide received bytes at load time, so the bitrate counts all traffic on the device,
     * not only the stream.
     */
    private var rxBytes = 0L
    /**
     * Guards finish, so only its first call computes the totals.
     */
    private var finished = false

    var videoStream: VideoSource.VideoStream? = null
        private set
    /**
     * Stays -1 until the player reports prepared.
     */
    var startupTime = -1L
        private set
    var stallCount = 0
        private set
    var stallDuration = 0L
        private set
    var playbackDuration = 0L
        private set
    var bufferingTime = 0L
        private set
    var bitrate = -1
        private set

    /**
     * Names the stream to play (706); the runner loads it.
     */
    fun start() {
        val height = config.videoRes
        // Width is a 16:9 frame for the configured height, with integer division: 720 gives 1280 x
        // 720, and 480 gives 853 x 480.
        videoStream = VideoSource.VideoStream(config.videoUrl, config.videoTitle, Size(height * 16 / 9, height))
        handler.obtainMessage(706, videoStream).sendToTarget()
    }

    fun setPreInfo(info: JsonObject) {
        preInfo = info
    }

    fun setPostInfo(info: JsonObject) {
        postInfo = info
    }

    fun load(stream: VideoSource.VideoStream?, context: Context): Boolean {
        // A null stream or an empty URL returns false without touching the player; any exception
        // during setup also returns false.
        if (stream == null || stream.url.isEmpty()) {
            return false
        }
        return try {
            // Startup is the gap from loadTs: loaded at 10,000 and prepared at 11,250 gives 1250.
            // Playback then starts, and 709 is scheduled videoDur later, which cuts a longer
            // stream off at that point.
            player.setOnPreparedListener { mp ->
                playTs = Clock.now()
                startupTime = playTs - loadTs
                handler.obtainMessage(700, startupTime).sendToTarget()
                mp.start()
                handler.sendEmptyMessageDelayed(709, config.videoDur)
            }
            player.setOnInfoListener { _, what, _ ->
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    stallTs = Clock.now()
                    stallCount++
                    handler.obtainMessage(716, stallCount).sendToTarget()
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && stallTs > 0) {
                    stallDuration += Clock.now() - stallTs
                    stallTs = 0
                    handler.obtainMessage(718, stallDuration).sendToTarget()
                }
                // Returning false marks the info event as not handled by this listener.
                false
            }
            // A stream that completes before the timer ends early with 709, and endWith drops the
            // pending one.
            player.setOnCompletionListener { endWith(709) }
            player.setOnErrorListener { _, _, _ ->
                endWith(722)
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            // The byte baseline and loadTs are taken just before setDataSource, so startup time
            // includes setting the source and preparing it.
            rxBytes = TrafficStats.getTotalRxBytes()
            loadTs = Clock.now()
            player.setDataSource(context, Uri.parse(stream.url))
            player.prepareAsync()
            true
        } catch (e: Exception) {
            Monitor.logException(e)
            false
        }
    }

    private fun endWith(what: Int) {
        // Removing the scheduled 709 first means that an early end, an error or a cancel does not
        // get a second timer outcome later.
        handler.removeMessages(709)
        handler.sendEmptyMessage(what)
    }

    fun finish(what: Int) {
        if (finished) {
            return
        }
        finished = true
        handler.removeMessages(709)
        val now = Clock.now()
        // Playback duration is 0 when the player was never prepared. Buffering counts an unset
        // startup of -1 as 0.
        playbackDuration = if (playTs > 0) now - playTs else 0
        bufferingTime = maxOf(startupTime, 0) + stallDuration
        val played = if (loadTs > 0) now - loadTs else 0
        // Bits per ms equals kbit/s: 1,500,000 bytes over 10,000 ms gives 1200. The window starts
        // at load, not at play, so the startup time lowers the figure.
        bitrate = if (played > 0) ((TrafficStats.getTotalRxBytes() - rxBytes) * 8 / played).toInt() else -1
        try {
            // A failing release is logged and does not stop finish.
            player.release()
        } catch (e: Exception) {
            Monitor.logException(e)
        }
    }

    fun cancel() {
        // Cancel only posts 725; the player is released only in finish.
        endWith(725)
    }

    /**
     * The values written are the ones finish computed; before finish they are still the initial -1
     * or 0.
     */
    fun fillJson(json: JsonObject) {
        val video = JsonObject()
        video.putInt("v", 1)
        video.putString("url", videoStream?.url)
        preInfo?.let { video.merge(it) }
        video.putLong("startup", startupTime)
        video.putInt("stalls", stallCount)
        video.putLong("stallDur", stallDuration)
        video.putLong("playDur", playbackDuration)
        video.putLong("bufDur", bufferingTime)
        video.putInt("bitrate", bitrate)
        postInfo?.let { video.merge(it) }
        json.putObject("Video", video)
    }
}
