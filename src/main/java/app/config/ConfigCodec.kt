package app.config

internal interface ConfigCodec {

    fun transform(data: ByteArray): ByteArray

    fun supportedIds(): List<Int>

    // one (id, codec) entry per supported id, used to build the codec lookup table
    fun toPairs(): Array<Pair<Int, ConfigCodec>> =
        supportedIds().map { it to this }.toTypedArray()
}
