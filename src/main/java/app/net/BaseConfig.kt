/*
 * Values of any type share one map. The Boolean, Int, Long and int-list getters fall back to the
 * default when the key is absent or holds another type. getString and getStringArray return
 * whatever is stored once the key exists, even null. copy gives the clone its own map, so later
 * puts don't leak between the two, but stored arrays and lists stay shared.
 */
package app.net

/**
 * A typed key/value store that the SDK's settings classes extend.
 */
open class BaseConfig : Cloneable {
    private var values = HashMap<String, Any?>()

    fun has(key: String): Boolean = values.containsKey(key)

    /**
     * For example, after put("a", 5), getBoolean("a", true) gives true, because the Int fails the
     * safe cast.
     */
    fun getBoolean(key: String, default: Boolean): Boolean = values[key] as? Boolean ?: default

    fun getInt(key: String, default: Int): Int = values[key] as? Int ?: default

    fun getLong(key: String, default: Long): Long = values[key] as? Long ?: default

    /**
     * A key stored as null returns null, not the default, and a non-String value throws
     * ClassCastException.
     */
    fun getString(key: String, default: String?): String? = if (has(key)) values[key] as String? else default

    @Suppress("UNCHECKED_CAST")
    fun getStringArray(key: String, default: Array<String>?): Array<String>? =
        if (has(key)) values[key] as Array<String>? else default

    @Suppress("UNCHECKED_CAST")
    fun getIntList(key: String, default: List<Int>): List<Int> = values[key] as? List<Int> ?: default

    fun put(key: String, value: Boolean) { values[key] = value }

    fun put(key: String, value: Int) { values[key] = value }

    fun put(key: String, value: Long) { values[key] = value }

    fun put(key: String, value: String?) { values[key] = value }

    fun put(key: String, value: Array<String>?) { values[key] = value }

    fun put(key: String, value: List<Int>?) { values[key] = value }

    /** A copy of the same class with its own store. */
    open fun copy(): BaseConfig = (super.clone() as BaseConfig).also { it.values = HashMap(values) }
}
