/*
 * Lets an item write its fields into a JsonObject handed to it.
 */
package app.json

interface JsonWritable {
    fun writeTo(json: JsonObject)
}
