/*
 * Lists service states, each paired with a short string code.
 */
package app.service

enum class ServiceLevel(val code: String) {
    FULL_SERVICE_LOSS("FSL"),
    LIMITED_NO_SERVICE("LNS"),
    FULL_SERVICE("FS")
}
