/*
 * Captures one telephony display-info reading (network type and overriding network type) with the
 * time it was taken, and writes it into a JSON message. Equality and hashing cover all three
 * values, so two readings of the same types taken at different times are not equal.
 */
package app.service

import android.telephony.TelephonyDisplayInfo
import app.json.JsonObject
import app.json.JsonWritable
import app.core.Clock

/**
 * Both types default to -1 when not supplied, and the timestamp defaults to Clock.now() at
 * construction.
 */
class DisplayInfoRecord(
    private val timestamp: Long = Clock.now(),
    private val networkType: Int = -1,
    private val overridingNetworkType: Int = -1
) :
    JsonWritable {

    override fun writeTo(message: JsonObject) {
        // The timestamp is written as a string under "ts", and the two types as ints.
        message.putLongAsString("ts", timestamp)
        message.putInt("networkType", networkType)
        message.putInt("overridingNetworkType", overridingNetworkType)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DisplayInfoRecord) return false

        if (timestamp != other.timestamp) return false
        if (networkType != other.networkType) return false
        if (overridingNetworkType != other.overridingNetworkType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = timestamp.hashCode()
        result = 31 * result + networkType
        result = 31 * result + overridingNetworkType
        return result
    }

    override fun toString(): String {
        return "DisplayInfoRecord(ts=$timestamp, networkType=$networkType, overridingNetworkType=$overridingNetworkType)"
    }

    companion object {
        fun fromDisplayInfo(displayInfo: TelephonyDisplayInfo): DisplayInfoRecord {
            return DisplayInfoRecord(
                Clock.now(),
                displayInfo.networkType,
                displayInfo.overrideNetworkType
            )
        }
    }
}
