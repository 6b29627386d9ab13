/*
 * Exposes the stored publisher as a read-only string, defaulting to empty.
 */
package app.prefs

object PublisherPrefs {

    private val publisherDelegate = PrefDelegate("KEY_PUBLISHER", "")
    @JvmStatic
    val publisher: String by publisherDelegate

}
