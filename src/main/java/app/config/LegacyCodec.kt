/*
 * Codec for ids 0 and 1 that runs Tools.transformRange with a fixed constant over the whole array
 * and returns that same array.
 */
package app.config

import app.net.Tools

internal object LegacyCodec : ConfigCodec {

    override fun transform(data: ByteArray): ByteArray =
        data.also { Tools.transformRange(it, 0, it.size, -8526607216885045059L) }

    override fun supportedIds(): List<Int> = listOf(0, 1)
}
