/*
 * Byte patterns for the blank line that ends HTTP headers, in CRLF or bare-LF form.
 */
package app.net

object HttpConstants {
    @JvmField
    val HEADER_END_CRLF = "\r\n\r\n".toByteArray(Charsets.US_ASCII)

    @JvmField
    val HEADER_END_LF = "\n\n".toByteArray(Charsets.US_ASCII)
}
