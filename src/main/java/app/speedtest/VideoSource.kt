package app.speedtest

import android.util.Size

/**
 * Where the video test's stream comes from.
 */
class VideoSource {

    /**
     * A stream to play: its URL, description and the resolution asked for.
     */
    open class VideoStream(val url: String, val description: String, val resolution: Size?)

    /**
     * A stream served by a speed-test server, named by the server's id.
     */
    class ServerVideoStream(val serverId: Int, url: String, description: String, resolution: Size?) :
        VideoStream(url, description, resolution)
}
