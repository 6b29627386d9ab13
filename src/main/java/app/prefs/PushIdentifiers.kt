/*
 * Holds push identifiers in shared preferences, Base64-encoded on write and decoded on read
 * through Base64StringPref. The update functions are static setters that Java can call.
 */
package app.prefs

/**
 * This class wraps access to push module states
 */
object PushIdentifiers {

    private val channelIdDelegate = Base64StringPref("KEY_UA_CHANNEL_ID", "")
    private val namedUserDelegate = Base64StringPref("KEY_UA_NAMED_USER", "")
    private val instanceIdDelegate = Base64StringPref("KEY_FCM_INSTANCE_ID", "")

    @JvmStatic
    var channelId by channelIdDelegate
    @JvmStatic
    var namedUser by namedUserDelegate
    @JvmStatic
    var instanceId by instanceIdDelegate

    @JvmStatic
    fun updateChannelId(channelId: String) {
        this.channelId = channelId
    }

    @JvmStatic
    fun updateInstanceId(instanceId: String) {
        this.instanceId = instanceId
    }

    @JvmStatic
    fun updateNamedUser(namedUser: String) {
        this.namedUser = namedUser
    }

    /**
     * Resets only the channel and the named user; the instance identifier keeps its stored value.
     */
    fun clearIdentifiers() {
        channelId = ""
        namedUser = ""
    }
}
