package com.tm.monitoring

interface VersionListener {
    fun onVersionUpdate(from: Int, to: Int)
}
