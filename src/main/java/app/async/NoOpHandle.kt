/*
 * Cancellable whose cancel does nothing; ManagedExecutor returns it when a submit throws.
 */
package app.async

internal object NoOpHandle : Cancellable {
    override fun cancel() {

    }


}
