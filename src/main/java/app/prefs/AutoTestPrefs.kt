/*
 * Exposes persisted auto test settings as properties. Each read or write goes straight through its
 * PrefDelegate to its own shared preferences key.
 */
package app.prefs

/**
 * Wrapper for the auto test module config
 */
object AutoTestPrefs {

    private val autoTestConfigDelegate = PrefDelegate("KEY_AUTOTEST_CFG", "")
    var autoTestConfig by autoTestConfigDelegate

    private val sequenceActiveDelegate = PrefDelegate("KEY_AUTOTEST_SEQUENCE_ACTIVE", false)
    var isAutoTestSequenceActive by sequenceActiveDelegate

    private val optInDelegate = PrefDelegate("KEY_AUTOTEST_OPT_IN", false)
    /**
     * Renames the Java getter to hasAutoTestOptIn().
     */
    @get:JvmName("hasAutoTestOptIn")
    var autoTestOptIn by optInDelegate
}
