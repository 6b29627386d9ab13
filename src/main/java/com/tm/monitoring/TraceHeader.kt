/*
 * Declares a header whose content builder yields trace text, possibly null.
 */
package com.tm.monitoring

interface TraceHeader : Header {
    fun getContent(): ContentBuilder

    interface ContentBuilder {
        fun build(): StringBuilder?
    }
}
