/*
 * Serializes values into a brace-wrapped text form. JsonObject.writeTo drives it by calling
 * writeRaw for each key and writeValue for each value. writeValue recurses into nested objects and
 * raises depth around them, and it escapes every other value that is not a number or boolean.
 */
package app.json

class JsonStringer {
    private var depth = 0
    private val out = StringBuilder()
    /**
     * newLine writes nothing while this is null, so depth changes the output only once an indent
     * string is set.
     */
    private var indent: String? = null

    private fun unindent() {
        depth--
    }

    private fun appendNumber(number: Number) {
        out.append(number)
    }

    private fun appendBoolean(value: Boolean) {
        out.append(if (value) "1" else "0")
    }

    private fun indent() {
        depth++
    }

    // Braces are replaced by placeholders, control characters by \u escapes.
    private fun appendEscaped(text: String) {
        val length = text.length
        for (i in 0 until length) {
            val c = text[i]
            if (c != '{') {
                if (c != '}') {
                    if (c.code <= 0x1f) {
                        out.append(String.format("\\u%04x", c.code))
                    } else {
                        out.append(c)
                    }
                } else {
                    out.append("#\$b2\$#")
                }
            } else {
                out.append("#\$b1\$#")
            }
        }
    }

    private fun openBrace() {
        out.append("{")
    }

    private fun closeBrace() {
        out.append("}")
        newLine()
    }

    private fun newLine() {
        val ind = indent
        if (ind != null) {
            out.append("\n")
            for (i in 0 until depth) {
                out.append(ind)
            }
        }
    }

    /**
     * Every value is wrapped in braces, so null gives {null}, true gives {1} and a nested object
     * holding k gives {k{v}}.
     */
    fun writeValue(o: Any?): JsonStringer {
        openBrace()
        when (o) {
            is JsonObject -> {
                indent()
                newLine()
                o.writeTo(this)
                unindent()
            }
            is Boolean -> appendBoolean(o)
            is Number -> appendNumber(o)
            null -> out.append("null")
            else -> appendEscaped(o.toString())
        }
        closeBrace()
        return this
    }

    fun writeRaw(key: String): JsonStringer {
        out.append(key)
        return this
    }

    override fun toString(): String {
        return out.toString()
    }
}
