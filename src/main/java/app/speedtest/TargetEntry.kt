package app.speedtest

import app.json.JsonObject
import app.json.JsonWritable

/**
 * One speed-test server as configured in core.st.urls ("id;name;url;type"). The url of an entry
 * is its base URL; the task targets built on it override getBaseUrl.
 */
open class TargetEntry(val id: String, val name: String, url: String, val type: String) : JsonWritable {

    val targetBaseUrl: String = url

    val url: String
        get() = getBaseUrl()

    constructor() : this("", "", "", "")

    open fun getBaseUrl(): String = targetBaseUrl

    /**
     * A server without a URL (the default "0;;;") is not available.
     */
    fun isAvailable(): Boolean = targetBaseUrl.isNotEmpty()

    override fun writeTo(json: JsonObject) {
        json.putString("id", id)
        json.putString("name", name)
        json.putString("url", url)
        json.putString("type", type)
    }

    companion object {
        /**
         * "1;local;http://127.0.0.1:8080;0" gives id 1, name local, that URL and type 0; missing
         * parts are empty.
         */
        @JvmStatic
        fun parse(value: String): TargetEntry {
            val parts = value.split(";")
            return TargetEntry(parts[0], parts.getOrElse(1) { "" }, parts.getOrElse(2) { "" }, parts.getOrElse(3) { "" })
        }
    }
}
