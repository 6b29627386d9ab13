/*
 * The two connectivity modes; ConnectivityMonitor looks them up by ordinal, so their order
 * matters.
 */
package sdk.core.connectivity

object ConnectivityType {
    enum class Mode { ALL, USER_ONLY }
}
