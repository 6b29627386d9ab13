/*
 * A handle through which a caller can call off work it submitted.
 */
package app.async

interface Cancellable {
    fun cancel()
}
