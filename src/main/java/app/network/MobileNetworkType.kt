/*
 * Keeps only the raw TelephonyManager code. Each read of networkType looks the code up among
 * RadioType's entries, and networkClass takes that entry's generation, so nothing is cached. Any
 * code that matches no entry reads as RadioType.UNKNOWN and therefore Generation.UNKNOWN. For
 * example, code NETWORK_TYPE_LTE gives LTE and CLASS_4G, while a code missing from the table gives
 * UNKNOWN for both.
 */
package app.network

import android.telephony.TelephonyManager

/**
 * A mobile network type (TelephonyManager.NETWORK_TYPE_*) with its radio type and generation.
 */
class MobileNetworkType(val networkCode: Int) {

    val networkType: RadioType
        get() = RadioType.fromCode(networkCode)

    val networkClass: Generation
        get() = networkType.generation

    /**
     * Each code is the generation's number, 2 to 5, with 0 for unknown.
     */
    enum class Generation(val code: Int) {
        UNKNOWN(0),
        CLASS_2G(2),
        CLASS_3G(3),
        CLASS_4G(4),
        CLASS_5G(5);

        companion object {
            @JvmStatic
            fun fromCode(code: Int): Generation {
                // For example, fromCode(4) gives CLASS_4G, while fromCode(1) gives UNKNOWN because
                // no generation has code 1.
                return values().firstOrNull { it.code == code } ?: UNKNOWN
            }
        }
    }

    enum class RadioType(val code: Int, val generation: Generation) {
        UNKNOWN(TelephonyManager.NETWORK_TYPE_UNKNOWN, Generation.UNKNOWN),
        GPRS(TelephonyManager.NETWORK_TYPE_GPRS, Generation.CLASS_2G),
        EDGE(TelephonyManager.NETWORK_TYPE_EDGE, Generation.CLASS_2G),
        CDMA(TelephonyManager.NETWORK_TYPE_CDMA, Generation.CLASS_2G),
        ONE_X_RTT(TelephonyManager.NETWORK_TYPE_1xRTT, Generation.CLASS_2G),
        IDEN(TelephonyManager.NETWORK_TYPE_IDEN, Generation.CLASS_2G),
        GSM(TelephonyManager.NETWORK_TYPE_GSM, Generation.CLASS_2G),
        UMTS(TelephonyManager.NETWORK_TYPE_UMTS, Generation.CLASS_3G),
        EVDO_0(TelephonyManager.NETWORK_TYPE_EVDO_0, Generation.CLASS_3G),
        EVDO_A(TelephonyManager.NETWORK_TYPE_EVDO_A, Generation.CLASS_3G),
        EVDO_B(TelephonyManager.NETWORK_TYPE_EVDO_B, Generation.CLASS_3G),
        HSDPA(TelephonyManager.NETWORK_TYPE_HSDPA, Generation.CLASS_3G),
        HSUPA(TelephonyManager.NETWORK_TYPE_HSUPA, Generation.CLASS_3G),
        HSPA(TelephonyManager.NETWORK_TYPE_HSPA, Generation.CLASS_3G),
        EHRPD(TelephonyManager.NETWORK_TYPE_EHRPD, Generation.CLASS_3G),
        HSPAP(TelephonyManager.NETWORK_TYPE_HSPAP, Generation.CLASS_3G),
        TD_SCDMA(TelephonyManager.NETWORK_TYPE_TD_SCDMA, Generation.CLASS_3G),
        LTE(TelephonyManager.NETWORK_TYPE_LTE, Generation.CLASS_4G),
        /**
         * IWLAN, mobile calling and data carried over Wi-Fi, is counted here as 4G.
         */
        IWLAN(TelephonyManager.NETWORK_TYPE_IWLAN, Generation.CLASS_4G),
        NR(TelephonyManager.NETWORK_TYPE_NR, Generation.CLASS_5G);

        companion object {
            @JvmStatic
            fun fromCode(code: Int): RadioType {
                // The first entry with an equal code wins; a code missing from the table becomes
                // UNKNOWN rather than an error.
                return values().firstOrNull { it.code == code } ?: UNKNOWN
            }
        }
    }
}
