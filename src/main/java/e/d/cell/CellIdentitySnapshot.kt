/*
 * Reduces the platform's cell identity for each radio technology, or the legacy cell location, to
 * three ints, written as JSON under "cid", "ac" and "t". Each technology keeps its id and area in
 * different fields, so the factories pick them by type. Any other type, and null, become the
 * UNKNOWN identity with -1 for both ids.
 */
package e.d.cell

import android.telephony.CellIdentity
import android.telephony.CellIdentityCdma
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityNr
import android.telephony.CellIdentityTdscdma
import android.telephony.CellIdentityWcdma
import android.telephony.CellLocation
import android.telephony.cdma.CdmaCellLocation
import android.telephony.gsm.GsmCellLocation
import app.json.JsonObject
import app.json.JsonWritable

/**
 * Cell id, area code (LAC, TAC or CDMA network id) and cell type of a serving cell; -1 where
 * unknown.
 */
data class CellIdentitySnapshot(val cellId: Int, val areaCode: Int, val cellType: CellType) : JsonWritable {

    /**
     * Ids of android.telephony.CellInfo.TYPE_*.
     */
    enum class CellType(val id: Int) {
        /**
         * writeTo emits these ids rather than ordinals, so reordering the entries is harmless, but
         * renumbering them changes the JSON.
         */
        UNKNOWN(0),
        GSM(1),
        CDMA(2),
        LTE(3),
        WCDMA(4),
        TDSCDMA(5),
        NR(6)
    }

    /**
     * The unknown identity writes cid -1, ac -1 and t 0.
     */
    override fun writeTo(json: JsonObject) {
        json.putInt("cid", cellId)
        json.putInt("ac", areaCode)
        json.putInt("t", cellType.id)
    }

    companion object {
        @JvmStatic
        fun defaultIdentity(): CellIdentitySnapshot {
            return CellIdentitySnapshot(-1, -1, CellType.UNKNOWN)
        }

        @JvmStatic
        fun fromCellIdentity(identity: CellIdentity?): CellIdentitySnapshot {
            // LTE and NR give a TAC in place of a LAC, and CDMA gives its network id. NR's nci is
            // a Long, and toInt keeps only its low 32 bits.
            return when (identity) {
                is CellIdentityGsm -> CellIdentitySnapshot(identity.cid, identity.lac, CellType.GSM)
                is CellIdentityWcdma -> CellIdentitySnapshot(identity.cid, identity.lac, CellType.WCDMA)
                is CellIdentityTdscdma -> CellIdentitySnapshot(identity.cid, identity.lac, CellType.TDSCDMA)
                is CellIdentityLte -> CellIdentitySnapshot(identity.ci, identity.tac, CellType.LTE)
                is CellIdentityNr -> CellIdentitySnapshot(identity.nci.toInt(), identity.tac, CellType.NR)
                is CellIdentityCdma -> CellIdentitySnapshot(identity.basestationId, identity.networkId, CellType.CDMA)
                else -> defaultIdentity()
            }
        }

        @JvmStatic
        fun fromLocation(location: CellLocation?): CellIdentitySnapshot {
            // The legacy CellLocation has only GSM and CDMA forms; null and any other form give
            // UNKNOWN.
            return when (location) {
                is GsmCellLocation -> CellIdentitySnapshot(location.cid, location.lac, CellType.GSM)
                is CdmaCellLocation -> CellIdentitySnapshot(location.baseStationId, location.networkId, CellType.CDMA)
                else -> defaultIdentity()
            }
        }
    }
}
