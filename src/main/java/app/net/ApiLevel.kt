package app.net

import app.ims.AndroidEnv

/**
 * Uses the level reported by AndroidEnv rather than reading Build.VERSION directly.
 */
fun isSdkAtLeast(sdkVersionCode: Int) = AndroidEnv.getSdkInt() >= sdkVersionCode
