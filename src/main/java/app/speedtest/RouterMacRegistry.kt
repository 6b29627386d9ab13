/*
 * Maps the first three bytes of a MAC address to a router type, held in a singleton for the whole
 * process. Keys are 12 uppercase hex characters with the last six set to "000000". On creation,
 * prefixes are loaded from DataTransferStats, or from the built-in table when the stored EASYBOX
 * list is empty, and that table is then saved. register adds new prefixes and saves them;
 * lookupType only reads.
 */
package app.speedtest

import app.prefs.DataTransferStats

internal class RouterMacRegistry private constructor() {

    private val prefixMap: HashMap<String, RouterType> = HashMap()

    enum class RouterType {
        FRITZBOX,
        EASYBOX,
        UNKNOWN,
        NOT_SUPPORTED
    }

    /**
     * Loads only into an empty map; init is the only caller.
     */
    private fun ensureLoaded() {
        if (prefixMap.isEmpty()) {
            loadDefaults()
        }
    }

    /**
     * Splits a '#'-separated list and drops the trailing empty piece: "AAAAAA000000#BBBBBB000000#"
     * gives two keys. An existing key keeps its type, so a prefix in both stored lists stays
     * EASYBOX because that list is added first.
     */
    private fun addPrefixes(prefixString: String?, type: RouterType) {
        if (prefixString != null && prefixString.isNotEmpty()) {
            val prefixes = prefixString.split("#".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            if (prefixes.isNotEmpty()) {
                for (prefix in prefixes) {
                    if (prefix.isNotEmpty() && !prefixMap.containsKey(prefix)) {
                        prefixMap[prefix] = type
                    }
                }
            }
        }
    }

    private fun loadDefaults() {
        // Only the stored EASYBOX list decides which path runs. When it is empty, the built-in
        // table is written back and replaces the stored FRITZBOX list as well.
        if (DataTransferStats.easyboxPrefixes.isEmpty()) {
            var type = RouterType.EASYBOX
            prefixMap["002308000000"] = type
            prefixMap["8A252C000000"] = type
            prefixMap["944A0C000000"] = type
            prefixMap["507E5D000000"] = type
            prefixMap["00264D000000"] = type

            type = RouterType.FRITZBOX
            prefixMap["00040E000000"] = type
            prefixMap["00150C000000"] = type
            prefixMap["001A4F000000"] = type
            prefixMap["001C4A000000"] = type
            prefixMap["001F3F000000"] = type
            prefixMap["0024FE000000"] = type
            prefixMap["0896D7000000"] = type
            prefixMap["246511000000"] = type
            prefixMap["3431C4000000"] = type
            prefixMap["3481C4000000"] = type
            prefixMap["5C4979000000"] = type
            prefixMap["9CC7A6000000"] = type
            prefixMap["BC0543000000"] = type
            prefixMap["C02506000000"] = type
            prefixMap["C80E14000000"] = type

            saveToSettings()
        } else {
            // EasyBox
            addPrefixes(DataTransferStats.easyboxPrefixes, RouterType.EASYBOX)

            // FritzBox
            addPrefixes(DataTransferStats.fritzboxPrefixes, RouterType.FRITZBOX)
        }
    }

    /**
     * Writes each type's keys as one '#'-terminated string, at most 100 per type; which ones are
     * kept beyond that follows HashMap order. UNKNOWN and NOT_SUPPORTED entries are not written,
     * so registering them lasts only for the process.
     */
    private fun saveToSettings() {
        if (prefixMap.isNotEmpty()) {
            val easyBoxPrefixes = StringBuilder(256)
            val fritzBoxPrefixes = StringBuilder(256)
            var eCount = 0
            var fCount = 0
            for ((key, value) in prefixMap) {
                if (value == RouterType.EASYBOX && eCount < 100) {
                    easyBoxPrefixes.append(key).append("#")
                    eCount++
                } else if (value == RouterType.FRITZBOX && fCount < 100) {
                    fritzBoxPrefixes.append(key).append("#")
                    fCount++
                }
            }

            DataTransferStats.easyboxPrefixes = easyBoxPrefixes.toString()
            DataTransferStats.fritzboxPrefixes = fritzBoxPrefixes.toString()
        }
    }

    fun lookupType(macStr: String?): RouterType {
        if (macStr == null) {
            return RouterType.UNKNOWN
        }

        // "aa:bb:cc:11:22:33" becomes "AABBCC112233" and then the key "AABBCC000000". Separators
        // other than ':' make the length differ from 12.
        var transformed = macStr.trim { it <= ' ' }.replace(":", "").uppercase()

        if (transformed.length != 12) {
            return RouterType.UNKNOWN
        }

        // vendor prefix padded to the full address length
        transformed = transformed.substring(0, 6) + "000000"

        // A valid address whose prefix is not registered gives UNKNOWN.
        return if (prefixMap.containsKey(transformed)) {
            prefixMap[transformed]!!
        } else {
            RouterType.UNKNOWN
        }
    }

    fun register(macStr: String?, type: RouterType) {
        // The skipped address is compared before trimming or changing case.
        if (macStr == null || "02:00:00:00:00:00" == macStr) {
            return
        }

        val transformed = macStr.trim { it <= ' ' }.replace(":", "").uppercase()
        if (transformed.length != 12) {
            return
        }

        val prefix = transformed.substring(0, 6) + "000000"
        // register never changes the type of a known prefix; it saves even when nothing was added.
        if (!prefixMap.containsKey(prefix)) {
            prefixMap[prefix] = type
        }

        saveToSettings()
    }

    companion object {
        /**
         * The instance is created on the first read of instance and reused after that.
         */
        private var sharedInstance: RouterMacRegistry? = null

        @JvmStatic
        val instance: RouterMacRegistry
            get() {
                if (sharedInstance == null) {
                    sharedInstance = RouterMacRegistry()
                }
                return sharedInstance as RouterMacRegistry
            }
    }

    /**
     * Runs after prefixMap's initializer only because it is declared later; placed above that
     * field, ensureLoaded would see an uninitialised map.
     */
    init {
        ensureLoaded()
    }
}
