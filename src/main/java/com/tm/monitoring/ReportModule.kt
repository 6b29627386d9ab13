package com.tm.monitoring

/**
 * A header named by its tag, whose reporter gives its current report.
 */
interface ReportModule : Header {
    fun getTag(): String

    fun getReporter(): Provider

    override fun getName(): String = getTag()

    interface Provider {
        fun report(): StringBuilder?
    }
}
