/*
 * Maps how a test was started to a numeric code and a text label, and decodes either one back.
 */
package app.speedtest.trigger

enum class TestTrigger(val code: Int, val label: String) {
    USER_INITIATED(0, "manual"),
    AUTOMATIC(1, "automatic");

    companion object {
        @JvmStatic
        fun fromCode(code: Int): TestTrigger {
            // Unknown codes or labels fall back to USER_INITIATED, so fromCode(7) returns it;
            // label matching is exact and case-sensitive.
            return values().find {
                it.code == code
            } ?: USER_INITIATED
        }

        @JvmStatic
        fun fromLabel(configValue: String): TestTrigger {
            return values().find {
                it.label == configValue
            } ?: USER_INITIATED
        }
    }
}
