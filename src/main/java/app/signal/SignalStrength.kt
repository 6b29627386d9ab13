package app.signal

import android.telephony.CellInfo
import e.d.cell.CellDomain
import e.d.cell.CellSnapshot

/**
 * One signal strength sample: level 0..4 and dBm of the serving cell, with the network it was
 * measured on. An empty sample has level 0 and dBm CellInfo.UNAVAILABLE.
 */
class SignalStrength @JvmOverloads constructor(
    val timestamp: Long,
    private val level: Int,
    private val dbm: Int,
    val networkOperatorInfo: CellSnapshot.Network,
    private val domains: Set<CellDomain.CellDomainType> = CellDomain.ALL
) {

    fun appliesTo(domain: CellDomain.CellDomainType): Boolean {
        return domains.contains(domain)
    }

    fun getLevel(): Int {
        return level
    }

    fun getDbm(): Int {
        return dbm
    }

    fun serialize(): String {
        return "lev{$level}dbm{$dbm}"
    }

    companion object {
        @JvmStatic
        fun empty(): SignalStrength {
            return SignalStrength(0, 0, CellInfo.UNAVAILABLE, CellSnapshot.Network("", ""), emptySet())
        }

        /**
         * dBm of the first cell signal the platform reports.
         */
        @JvmStatic
        fun from(timestamp: Long, signal: android.telephony.SignalStrength, network: CellSnapshot.Network): SignalStrength {
            val cells = signal.cellSignalStrengths
            val dbm = if (cells.isEmpty()) CellInfo.UNAVAILABLE else cells[0].dbm
            return SignalStrength(timestamp, signal.level, dbm, network)
        }
    }
}
