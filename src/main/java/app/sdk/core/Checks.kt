/*
 * Throws IllegalArgumentException naming the argument when a required value is null.
 */
package app.sdk.core

object Checks {
    @JvmStatic
    fun checkNotNull(value: Any?, name: String) {
        if (value == null) throw IllegalArgumentException("$name must not be null")
    }
}
