package app.upload

/**
 * <p>
 *     Object for storing two values: the message number and ::getTxAttempted,
 *     with convenience methods for handling packing and unpacking to {@link Int}.
 * </p>
 * <p>
 *     In order to pack {@link MessageAttempts} into a {@link Int}, it must be in the
 *     following bit format:
 *     <pre>
 *         bit index        23..8          7..0
 *         data          MessageNumber    ::getTxAttempted
 *     </pre>
 *     The first 8 bits (0-7) represent the ::getTxAttempted and the next 16 bits (8-23)
 *     represent the message number.
 * </p>
 */

data class MessageAttempts(var messageNumber: Int = 0, var txAttempted: Int = 0) {
    companion object {
        @JvmStatic
        fun unpack(packed: Int) = MessageAttempts().apply {
            txAttempted = packed and 0xFF
            messageNumber = packed shr 8 and 0xFFFF
        }
    }

    /**
     * Example: messageNumber 3 and txAttempted 5 pack to 0x305, which is 773.
     */
    val packed
        get() = messageNumber shl 8 or txAttempted

    /**
     * Returns the count before incrementing. The count stops at 0xFF so it always fits the 8 bits
     * it is packed into.
     */
    fun getAndIncrementTxAttempted(): Int {
        val toReturn = txAttempted
        if (txAttempted < 0xFF) {
            txAttempted++
        }
        return toReturn
    }
}
