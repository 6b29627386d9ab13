package com.tm.monitoring

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's listeners: version updates, SDK events, and the background speed listeners that hear
 * the throughput measured in the background.
 */
class Registry {
    private val versionListeners = CopyOnWriteArrayList<VersionListener>()
    private val callbacks = CopyOnWriteArrayList<MonitorCallback>()
    private val backgroundSpeedListeners = CopyOnWriteArrayList<SpeedListener>()

    interface SpeedListener {
        fun onSpeed(download: Boolean, bitsPerSecond: Long)
    }

    fun register(listener: VersionListener) {
        versionListeners.add(listener)
    }

    fun register(callback: MonitorCallback) {
        callbacks.add(callback)
    }

    fun getBackgroundSpeedListeners(): MutableCollection<SpeedListener> = backgroundSpeedListeners

    fun reportDownloadSpeed(speed: Long) = backgroundSpeedListeners.forEach { it.onSpeed(true, speed) }

    fun reportUploadSpeed(speed: Long) = backgroundSpeedListeners.forEach { it.onSpeed(false, speed) }

    /** Tells the version listeners about an update from the SDK version that ran before. */
    fun refresh() {
        val stored = LicenseCheck.getStoredVersionCode()
        if (stored >= 0 && stored != LicenseCheck.VERSION_CODE) {
            versionListeners.forEach { it.onVersionUpdate(stored, LicenseCheck.VERSION_CODE) }
        }
    }

    /** Tells the SDK's parts to drop what they cached. */
    fun reset() = callbacks.forEach { it.onEvent(EVENT_RESET, 0) }

    companion object {
        const val EVENT_RESET = 1
    }
}
