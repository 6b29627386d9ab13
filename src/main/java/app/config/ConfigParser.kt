/*
 * Turns stored config bytes into a JSONObject. The input is Base64 text; after decoding, the first
 * four bytes form a big-endian header whose low 16 bits are the codec id and, for ids 1 to 3,
 * whose high 16 bits are flags, and the rest is the body. decrypt runs the body through the codec
 * registered for that id, gunzips it when the compressed flag is set, and the result is read as
 * UTF-8 JSON. The three public entry points differ only in which codec ids they accept, and a null
 * input or an exception gives an empty JSONObject.
 */
package app.config

import android.util.Base64
import app.net.Tools
import com.tm.monitoring.Monitor
import org.json.JSONObject

object ConfigParser {

    /**
     * Lookup from codec id to codec; if two codecs listed the same id, mapOf would keep the later
     * entry.
     */
    private val codecs: Map<Int, ConfigCodec> = mapOf(
        *LegacyCodec.toPairs(),
        *CodecV2.toPairs(),
        *CodecV3.toPairs())

    class Envelope(private val flags: Int, val codecId: Int, val body: ByteArray) {
        val isCompressed: Boolean get() = (flags and FLAGS_COMPRESSED) != 0

        companion object EnvelopeDecoder {

            /**
             * Used here only with the default index 0, where it packs bytes 0 to 3 most
             * significant first, e.g. 00 01 00 03 gives 0x00010003.
             */
            private fun readInt(bytes: ByteArray, index: Int = 0): Int {
                var value = 0
                for (i in 0 until Int.SIZE_BYTES) {
                    if (i + index >= bytes.size) break
                    value = value shl Byte.SIZE_BITS
                    // Masking with 0xFF stops sign extension, so a byte of -1 adds 0xFF instead of
                    // setting every higher bit.
                    value = value or (bytes[i].toInt() and 0xFF)
                }
                return value
            }

            @Suppress("MagicNumber", "MagicNumber", "NestedBlockDepth")
            fun parse(bytes: ByteArray): Envelope {
                // Empty input gives codecId -1, flags 0 and an empty body, which decrypt treats as
                // nothing to decode.
                val isEmpty = bytes.isEmpty()
                var flags = 0
                var codecId = -1
                var body = ByteArray(0)

                if (!isEmpty) {
                    val raw = Base64.decode(bytes, Base64.NO_WRAP)
                    // The body is everything after the four-byte header.
                    val length = raw.size - Int.SIZE_BYTES

                    // fill in the header id and flags
                    val header = ByteArray(Int.SIZE_BYTES)
                    raw.copyInto(header, 0, 0, Int.SIZE_BYTES)
                    var value = readInt(header)
                    // A header with the top bit set is negative and leaves codecId at -1, so that
                    // envelope is not decoded.
                    if (value >= 0) {
                        // Example: header 0x00010003 gives codecId 3 and, since 3 lies in 1..3,
                        // flags 1, which is the compressed bit; with codecId 0 the flags stay 0.
                        codecId = 0xFFFF and value
                        if (codecId in FLAGS_MIN_VERSION..FLAGS_MAX_VERSION) {
                            value = 0xFFFF.inv() and value
                            value = value shr Short.SIZE_BITS
                            flags = value
                        }
                    }

                    // fill in the body
                    body = ByteArray(length)
                    raw.copyInto(body, 0, Int.SIZE_BYTES, Int.SIZE_BYTES + length)
                }
                return Envelope(flags, codecId, body)
            }

            /**
             * Bit 0 of the flags marks a gzip-compressed body.
             */
            internal const val FLAGS_COMPRESSED = (1 shl 0)
            private const val FLAGS_MIN_VERSION = 1
            private const val FLAGS_MAX_VERSION = 3
        }
    }

    @JvmStatic
    fun parseJson(bytes: ByteArray?): JSONObject = try {
        // Accepts only the ids CodecV3 lists.
        decodeWithCodecs(bytes, CodecV3.supportedIds())
    } catch (@Suppress("SwallowedException") e: Exception) {
        Monitor.logException(e)
        JSONObject()
    }


    @JvmStatic
    fun parseAvailable(bytes: ByteArray?): JSONObject = try {
        // Accepts the ids of all three codecs.
        val availableIds = LegacyCodec.supportedIds() +
                CodecV2.supportedIds() +
                CodecV3.supportedIds()
        decodeWithCodecs(bytes, availableIds)
    } catch (@Suppress("SwallowedException") e: Exception) {
        Monitor.logException(e)
        JSONObject()
    }


    fun parseAll(bytes: ByteArray?): JSONObject = try {
        val allIds = LegacyCodec.supportedIds() +
                CodecV2.supportedIds() +
                CodecV3.supportedIds()
        decodeWithCodecs(bytes, allIds)
    } catch (@Suppress("SwallowedException") e: Exception) {
        Monitor.logException(e)
        JSONObject()
    }


    /**
     * An empty result from decrypt makes the JSONObject constructor throw, which the callers'
     * catch turns into an empty object.
     */
    private fun decodeWithCodecs(bytes: ByteArray?, ids: List<Int>) =
        if (bytes == null) JSONObject() else JSONObject(decrypt(bytes, ids).decodeToString())

    @Suppress("ThrowsCount")
    private fun decrypt(bytes: ByteArray, ids: List<Int>): ByteArray =
        bytes.run {
            val envelope = Envelope.parse(this)
            // An empty body or an id not in ids yields no bytes; an id in ids but missing from
            // codecs throws NotImplementedError.
            if (envelope.body.isNotEmpty() && envelope.codecId in ids) {
                (codecs[envelope.codecId] ?: throw NotImplementedError())
                    .run {
                        var decoded = transform(envelope.body)
                        // Gunzip runs on the codec's output, so with the flag set the transformed
                        // body must be gzip data.
                        if (envelope.isCompressed) {
                            decoded = Tools.gunzip(decoded)
                        }
                        decoded
                    }
            } else {
                ByteArray(0)
            }
        }

}
