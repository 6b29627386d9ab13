package app.config

/**
 * Codec of the SDK's hidden config, envelope id 3. Decoding is not available in this build.
 */
internal object CodecV3 : ConfigCodec {
    override fun transform(data: ByteArray): ByteArray =
        throw UnsupportedOperationException("Decoding is not available")

    override fun supportedIds(): List<Int> = listOf(3)
}
