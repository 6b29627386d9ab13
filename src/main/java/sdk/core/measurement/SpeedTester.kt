package sdk.core.measurement

import com.tm.monitoring.Monitor
import sdk.core.wifi.WifiInfoProvider

/**
 * The SDK's speed test driver.
 */
class SpeedTester(private val wifiInfoProvider: WifiInfoProvider, private val monitor: Monitor)
