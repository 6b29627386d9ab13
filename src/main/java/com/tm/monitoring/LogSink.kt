/*
 * Declares a header type that can also return log options, possibly null.
 */
package com.tm.monitoring

interface LogSink : Header {
    fun getOptions(): Options?

    class Options
}
