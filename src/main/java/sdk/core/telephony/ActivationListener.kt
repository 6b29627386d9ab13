/*
 * Declares two no-argument callbacks, onActivated and onDeactivated, for implementers to receive.
 */
package sdk.core.telephony

interface ActivationListener {
    fun onActivated()

    fun onDeactivated()
}
