package app.speedtest

import app.net.JsonUtils
import java.security.SecureRandom
import java.util.Random

class SessionIdGenerator {

    companion object {
        // Four random bytes followed by the time in seconds as hex
        @JvmStatic
        fun generateId(timeMillis: Long): String {
            val random: Random = SecureRandom()
            val bytes = ByteArray(4)
            random.nextBytes(bytes)
            // Milliseconds are truncated to whole seconds, e.g. 4096500 becomes 4096, written as
            // "1000".
            return JsonUtils.encodeBytes(bytes) + java.lang.Long.toHexString(timeMillis / 1000L)
        }
    }
}
