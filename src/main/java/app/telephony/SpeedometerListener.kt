/*
 * Told when speed tests become active and when they stop; onStart is optional.
 */
package app.telephony

interface SpeedometerListener {
    fun onStart() {
    }

    fun onStop()
}
