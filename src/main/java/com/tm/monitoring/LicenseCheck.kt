package com.tm.monitoring

import app.prefs.PrefsProvider

/**
 * Guards against running an older SDK over the data of a newer one: the version code that last
 * ran is stored, and a lower one than that is a downgrade.
 */
object LicenseCheck {
    const val VERSION_CODE = 724
    const val VERSION_NAME = "7.2.4"
    private const val KEY = "KEY_SDK_VERSION_CODE"

    enum class Status { NEW, CURRENT, UPGRADED, DOWNGRADED }

    @JvmStatic
    fun getStoredVersionCode(): Int = PrefsProvider.preferences.getInt(KEY, -1)

    @JvmStatic
    fun getStatus(): Status {
        val stored = getStoredVersionCode()
        return when {
            stored < 0 -> Status.NEW
            stored > VERSION_CODE -> Status.DOWNGRADED
            stored < VERSION_CODE -> Status.UPGRADED
            else -> Status.CURRENT
        }
    }

    @JvmStatic
    fun getVersion(): String = VERSION_NAME

    /** Announces a version change to the registry and stores this version; a downgrade keeps the stored one. */
    @JvmStatic
    fun verify() {
        if (getStatus() == Status.DOWNGRADED) return
        Monitor.getRegistry().refresh()
        PrefsProvider.preferences.edit().putInt(KEY, VERSION_CODE).apply()
    }
}
