package sdk.core.platform

import android.content.Context
import app.ims.AndroidEnv

/**
 * Sets up the platform facade before anything else of the SDK runs.
 */
class PlatformInitializer {
    fun init(context: Context) {
        AndroidEnv.appContext = context.applicationContext
    }
}
