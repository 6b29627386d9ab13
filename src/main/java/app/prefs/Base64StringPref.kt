package app.prefs

import kotlin.reflect.KProperty

/**
 * Pref delegate for Base 64 strings to apply base64 decoding
 * Use this delegate to save properties that should be encoded within the xml preferences
 */
class Base64StringPref(
    name: String,
    default: String
) : PrefDelegate<String>(name, default) {

    /**
     * Values are Base64 encoded on write and decoded on read.
     */
    override operator fun getValue(thisRef: Any?, property: KProperty<*>): String = readDecoded(thisRef, property)
    override operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String) = writeEncoded(thisRef, property, value)

    fun readDecoded(thisRef: Any?, property: KProperty<*>): String {
        // The default also passes through decode. If it is not valid Base64, it is returned
        // unchanged.
        return Base64Codec.decode(super.getValue(thisRef, property))
    }

    fun writeEncoded(thisRef: Any?, property: KProperty<*>, value: String) {
        return super.setValue(thisRef, property, Base64Codec.encode(value))
    }
}
