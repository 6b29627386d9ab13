/*
 * Picks the encoded config string for the running app from ConfigStore's table, whose keys are
 * package names in scrambled form. Production needs an exact match on the scrambled package name;
 * pre-production looks for a stored name that is a prefix of the package name and otherwise
 * returns a built-in string. KeyScrambler converts between plain and stored names with
 * Tools.transformBytes and Base64, and the resolved strings are later parsed by ConfigParser. The
 * class also reads the cached remote config file that RemoteConfigUpdater writes.
 */
package app.config

import android.content.Context
import android.util.Base64
import app.net.Diagnostics
import app.net.FileHelper
import app.net.Tools
import com.tm.monitoring.Monitor
import com.ixvoza.netperform.NetPerformContext.NetPerformEnvironment
import org.json.JSONObject

class ConfigResolver {
    /**
     * Keys are stored scrambled, so a plain package name must pass through KeyScrambler.encode
     * before an exact lookup.
     */
    private val table = ConfigStore.instance.entries

    companion object KeyScrambler {
        fun encode(key: String): String = encodeValue(key)
        /**
         * Runs Tools.transformBytes over the UTF-8 bytes with a fixed constant, then
         * Base64-encodes them without line breaks.
         */
        private fun encodeValue(key: String): String =
            key.encodeToByteArray().also { Tools.transformBytes(it, 4549173055460286868L) }
                .run { Base64.encodeToString(this, Base64.NO_WRAP) }

        fun decode(key: String): String = decodeValue(key)
        /**
         * Applies the steps of encodeValue in reverse order: Base64 first, then the same byte
         * transform with the same constant.
         */
        private fun decodeValue(key: String): String =
            Base64.decode(key, Base64.NO_WRAP)
                .also { Tools.transformBytes(it, 4549173055460286868L) }
                .run { decodeToString() }
    }

    /**
     * An empty package name or any exception gives null, so callers cannot tell a failure from a
     * missing entry.
     */
    fun resolve(context: Context, environment: NetPerformEnvironment): String? =
        try {
            context.applicationContext.packageName
                ?.run {
                    if (isNotEmpty()) {
                        when (environment) {
                            NetPerformEnvironment.PRODUCTION -> resolveProduction(this)
                            NetPerformEnvironment.PRE_PRODUCTION -> resolvePreProduction(context, this)
                        }
                    } else {
                        null
                    }
                }
        } catch (@Suppress("SwallowedException") ignore: Exception) {
            null
        }

    /**
     * A missing file or a failure gives null, while content that does not parse gives an empty
     * object from parseJson.
     */
    fun readCachedConfig(context: Context): JSONObject? = try {
        FileHelper.readCachedFile(context, "ro_core_rem.cfg")?.run {
            ConfigParser.parseJson(this)
        }
    } catch (@Suppress("SwallowedException") e: Exception) {
        Monitor.logException(e)
        null
    }

    @Suppress("LongLine")
    private fun resolvePreProduction(context: Context, key: String): String? {

        // On a non-debuggable build, a package with its own exact entry gets no pre-production
        // config at all.
        if (!Diagnostics.isDebuggable(context) && table.containsKey(KeyScrambler.encode(key))) {
            return null
        }

        // The prefix match lets one stored name cover several packages, e.g. a stored a.b matches
        // a.b.debug.
        val entry = findMatchingEntry(key)
        if (entry != null) {
            return entry.preProdConfig
        }

        // fallback
        return "AAEAAw82lHUe7D48WAzrughZbWrz6+d8FvZYLM3GA0PqmiLwivHWS/rH8m8r3qpDtdbi3+P26RK5gwpZxIGpfoBwlOOx06meS0yMEX3Cx3ji7xthzFXJOtGM4ZVZiPWHuJ1EQl4B/LmrDHGnirGJyLobEP3Yz4XtQVlOMkS3skeFvNJnJXpkdWh03UBUcfapZo2z7wc0/YZ0LwqF+58aQ99kOoqNUH8PGuLioM4g9Kc2utNaf0kuSMJTYoT1zdBOc/0hwIvUuPdwLSpQalY6ZemRqYpX7REMpVDoExiZWxE7+/k6iG3/XDAdg5svH1veRM/7LydhosLpIyWVBd4ihgYkOKOoVHzjj0LcQwYpfx6fPvnp6nKsmhuLvJAP/iK9qqp7p0Lh9Nmc0wuqR3LSvBYhuYKdcRzGuxcKVC9P6rpeGNWEGENeI+dBBJC9pDWQ0uRcd2bA/+ZQG6QMNHFPSReTa5ViDQvra+X/lZUe+cHYNDA51CcMfZ6SmlEC8GPS9+gse/e30FPx7s342vBUsjDisWTnIuy2X3/JMADgnIbw4SkLt50umsljQ91SHs1yqo9iPzol50xQMffBN4/YPZOEf29hqeGv85IeEDDo0jufWZtS0GuTWR38m3POU2yrvdvfTu3rSQjd5L+lO40RG6MwJLW5MvSI72qJk4E5UFc2VfijzhrBP8+jfaa1YfdIABfqIJxMXVcUp3mm6QRpOf4QfIl2v0YuVbK+ygc/2qqZ3pc8IyeiFvUKvaTAJksAQ/bDrQqhLZ34fxGMFwehE7MEenvVATdeWPqRWVrGDFmbRaKMuMIjbaW1c02+YyLa9T+iOtNxA9cgw/vARr8mkfes7dXrxdz5rOUo0uyVTPBonWY4eEdAUk5z183k8rfaWsJ69X4GMxnFVneyDP95+RCrRPLFV2mSkekaOgw0dv2EOrPgmg/HeDb1LXTDdCtI5WUFIxKdpZl7GqZm7DIYyI9/xm8tRaLeDntWYJv1ev9EAip4WjqUMygCn39sknOxBXluhaoSUl3rZdD5dBa7J2hGRbIch+l5sq9T+XncQNVh8dq/uaH9QB9ajKykQ38WsGYLazje+NsrOBZuO7KVnGKl3xdZP/7lc0FLbZi70R5p2EVORYjPSYcdwGHgWf3QqokGaGJ4LWhlPzuLzd3hia7UComBCdpErR7EjbSXnnhXNFzJjKT6NODP4zO3jfUAYoPnkas81vF6GnXv6SSmGhbsRPIyhAYROtW6Dk0LJnAL9vK+ZkjSJ/kUZNF8uQWr5wL95ncKzO8MVOfJfi38ojNrw+uM+VR9O7RzQYttovbCEnqk+LfCf1raImidnfimh8qU4TlCO1kI7ig8tehWEpty9C1tnttel6ryakX4k1sRmQ0qTXRDch4hvp2U9M6kPUNSkRD0y/mkxHWLjNAwQznk5l/in9OzcL8A6TeIZdInvPs+NvrqKdhNaOtBRzCu+Eowvv+pq0VfyWIPTI8VzDT8oE93VbolMqK/ALpywb3Ks5DF1vEeg2vsF4UOBre9anQ9XXzzrj/aa5438VPsA7cZNQuJTqNlpmm1T3kJtAyXecsg0NxtBIoNhEoCTPCsD5ALiI7dmdx+9NOpq5KThiTAiye9o/naI+QVKcFx5MLrdQRtt9AOFZA2CEGmagYx3kYgmRbduhhF2j8giOcPkz/ULjzyi3OwZzGoxEeivzpOgfMzttkVH/O3aHArrxbsZLf3+dsIdKAUmAMCZR34Ri4lXE+7YlnlOxQ+kCXBMph/34416RZ0r1XZ2ShfTqsOD+PZv3OiSZczFGbqVsR5DGO6J+3IMFrzrrAP79MAp2hMZcd9"
    }

    /**
     * Exact match only; a package without an entry gets null.
     */
    private fun resolveProduction(key: String): String? =
        table[KeyScrambler.encode(key)]?.prodConfig

    private fun findMatchingEntry(key: String): ConfigStore.ConfigEntry? {
        // Iteration follows the table's key order, so when several stored names are prefixes, the
        // first one in that order wins.
        for (storedKey in table.keys) {
            if (key.startsWith(KeyScrambler.decode(storedKey))) {
                return table[storedKey]
            }
        }
        return null
    }
}
