package com.tm.monitoring

/**
 * A named, versioned part of the SDK's trace; the session lists them in its headers.
 */
interface Header {
    fun getName(): String

    fun getVersion(): String
}
