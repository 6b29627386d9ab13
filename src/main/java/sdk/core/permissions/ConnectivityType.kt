package sdk.core.permissions

object ConnectivityType {
    enum class Mode { ALL, USER_ONLY }
}
