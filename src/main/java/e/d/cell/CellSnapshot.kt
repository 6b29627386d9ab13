package e.d.cell

import android.telephony.CellLocation
import android.telephony.TelephonyManager

/**
 * One cell location event: the platform location, the registered network and its radio type
 * (TelephonyManager.NETWORK_TYPE_*).
 */
class CellSnapshot @JvmOverloads constructor(
    val location: CellLocation?,
    val network: Network,
    val radioTypeId: Int,
    private val domains: Set<CellDomain.CellDomainType> = CellDomain.ALL
) {

    fun appliesTo(domain: CellDomain.CellDomainType): Boolean {
        return domains.contains(domain)
    }

    /**
     * The network operator as MCC and MNC, e.g. "334" and "020".
     */
    class Network(private val mcc: String, private val mnc: String) {

        fun getOperatorCode(): String {
            return mcc + mnc
        }

        fun toRecordString(): String {
            return "$mcc|$mnc"
        }

        companion object {
            /**
             * Splits an operator code such as "334020" after the three digits of the MCC.
             */
            @JvmStatic
            fun fromOperatorCode(code: String?): Network {
                if (code == null || code.length < 4) {
                    return Network("", "")
                }
                return Network(code.substring(0, 3), code.substring(3))
            }
        }
    }

    companion object {
        @JvmStatic
        fun empty(): CellSnapshot {
            return CellSnapshot(null, Network("", ""), TelephonyManager.NETWORK_TYPE_UNKNOWN)
        }
    }
}
