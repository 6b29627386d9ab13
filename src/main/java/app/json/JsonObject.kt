/*
 * Holds key/value entries in insertion order and renders them through JsonStringer. The entries
 * form a list, not a map, so a repeated key adds a second entry instead of replacing the first.
 * Nested values come from JsonWritable items, JsonMapper results or other objects, and each is
 * stored as a child JsonObject. Rendering writes each key raw and wraps its value in braces, so
 * putInt("a", 1).putString("b", "x") gives a{1}b{x} while no indent is set.
 */
package app.json

import app.time.TimeUtil
import java.util.LinkedList

class JsonObject {
    private val entries = LinkedList<Pair<*, *>>()

    private fun addEntry(key: String, value: Any?) {
        entries.add(Pair(key, value))
    }

    private fun addEntries(list: List<Pair<*, *>>) {
        entries.addAll(list)
    }

    /**
     * Appends the other object's entries after this one's, keeping their order and duplicates; the
     * other object is unchanged.
     */
    fun merge(element: JsonObject): JsonObject {
        addEntries(element.entries)
        return this
    }

    fun putDouble(key: String, value: Double): JsonObject {
        addEntry(key, value)
        return this
    }

    fun putInt(key: String, value: Int): JsonObject {
        addEntry(key, value)
        return this
    }

    fun putLong(key: String, value: Long): JsonObject {
        addEntry(key, value)
        return this
    }

    fun putArray(key: String, value: JsonArray): JsonObject {
        addEntry(key, value)
        return this
    }

    /**
     * A null value is stored and renders as {null}.
     */
    fun putObject(key: String, value: JsonObject?): JsonObject {
        addEntry(key, value)
        return this
    }

    /**
     * The writable fills a fresh child, so it cannot see this object's entries.
     */
    fun putElement(key: String, element: JsonWritable): JsonObject {
        val child = JsonObject()
        element.writeTo(child)
        putObject(key, child)
        return this
    }

    fun putString(key: String, value: String?): JsonObject {
        addEntry(key, value)
        return this
    }

    /**
     * A null or empty collection still adds rootKey, holding an empty child.
     */
    fun putNestedElements(rootKey: String, elementKey: String, collection: Collection<out JsonWritable>?): JsonObject {
        val child = JsonObject()
        child.putElements(elementKey, collection)
        putObject(rootKey, child)
        return this
    }

    fun putElements(elementKey: String, collection: Collection<out JsonWritable>?): JsonObject {
        if (collection != null) {
            for (element in collection) {
                putElement(elementKey, element)
            }
        }
        return this
    }

    /**
     * All mapped objects merge into one child, so two items that both give key k leave k twice in
     * it.
     */
    fun <X> putMapped(rootKey: String, collection: Collection<out X>?, mapper: JsonMapper<X>): JsonObject {
        val child = JsonObject()
        if (collection != null) {
            for (item in collection) {
                child.merge(mapper.map(item))
            }
        }
        putObject(rootKey, child)
        return this
    }

    fun putBoolean(key: String, value: Boolean): JsonObject {
        addEntry(key, value)
        return this
    }

    fun writeTo(stringer: JsonStringer) {
        for (entry in entries) {
            val key = entry.first
            // The cast holds because every entry is created by addEntry with a String key.
            stringer.writeRaw(key as String)
            stringer.writeValue(entry.second)
        }
    }

    fun putLongAsString(key: String, value: Long): JsonObject {
        // The stored entry is the string TimeUtil.describe returns, not a number.
        putString(key, TimeUtil.describe(value))
        return this
    }

    /**
     * The array renders through its toString, so [1, true, "a"] with "#" under key a gives
     * a{1#1#a}.
     */
    fun putDelimited(key: String, delimiter: String, values: Collection<*>): JsonObject {
        val array = JsonArray(delimiter)
        array.appendAll(values)
        addEntry(key, array)
        return this
    }

    fun putHashDelimited(key: String, values: Collection<*>): JsonObject {
        putDelimited(key, "#", values)
        return this
    }

    // Serialization failures yield an empty string.
    override fun toString(): String {
        var s = ""
        try {
            val stringer = JsonStringer()
            writeTo(stringer)
            s = stringer.toString()
        } catch (e: Exception) {
        }
        return s
    }

    class JsonArray(private val delimiter: String = "#") {
        private val buffer = StringBuilder()
        private var count = 0

        // Booleans are written as "1" / "0".
        fun append(o: Any?): JsonArray {
            var value = o
            if (value is Boolean) {
                value = if (value) "1" else "0"
            }
            // The delimiter goes only between items, so an empty collection gives "". Items are
            // counted, not read off the buffer, so an empty first value still keeps its place.
            if (count++ > 0) {
                buffer.append(delimiter)
            }
            // A null item becomes the text null through StringBuilder.append.
            buffer.append(value)
            return this
        }

        fun appendAll(elements: Collection<*>): JsonArray {
            for (o in elements) {
                append(o)
            }
            return this
        }

        override fun toString(): String {
            return buffer.toString()
        }
    }
}
