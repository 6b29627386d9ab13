package sdk.core.wifi

/**
 * The Wi-Fi provider that Monitor hands to the speed tester.
 */
class WifiInfoProvider private constructor() {

    companion object {
        private val instance = WifiInfoProvider()

        @JvmStatic
        fun getInstance() = instance
    }
}
