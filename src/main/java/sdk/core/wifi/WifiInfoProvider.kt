package sdk.core.wifi

/**
 * The current Wi-Fi connection.
 */
class WifiInfoProvider private constructor() {

    companion object {
        private val instance = WifiInfoProvider()

        @JvmStatic
        fun getInstance() = instance
    }
}
