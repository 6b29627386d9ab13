/*
 * Turns one item into a JsonObject; JsonObject.putMapped uses it.
 */
package app.json

fun interface JsonMapper<X> {
    fun map(value: X): JsonObject
}
