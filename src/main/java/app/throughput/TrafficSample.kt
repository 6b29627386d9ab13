/*
 * Holds one sample of device traffic totals together with the radio state when it was taken.
 * writeTo() puts these values into the JSON object under short keys. SampleStore writes them out
 * as the nested elements of its samples message.
 */
package app.throughput

import android.net.NetworkInfo
import app.json.JsonObject
import app.json.JsonWritable
import e.d.cell.CellSnapshot

/**
 * Device traffic totals at one moment with the radio conditions they were taken in.
 */
class TrafficSample : JsonWritable {
    var timestamp: Long = 0
    var rxBytes: Long = 0
    var txBytes: Long = 0
    var networkInfo: NetworkInfo? = null
    var cellLocation: CellSnapshot = CellSnapshot.empty()
    var operatorCode: String = ""
    var roaming: Boolean = false
    var signalLevel: Int = 0
    var signalDbm: Int = 0
    var radioType: Int = 0
    var audioState: Int = 0
    var stateId: Int = 0

    override fun writeTo(json: JsonObject) {
        // The timestamp is written as a string and the byte counts as numbers.
        json.putLongAsString("ts", timestamp)
        json.putLong("rx", rxBytes)
        json.putLong("tx", txBytes)
        // With no NetworkInfo, "nt" is -1.
        json.putInt("nt", networkInfo?.type ?: -1)
        json.putString("op", operatorCode)
        json.putInt("rt", radioType)
        json.putBoolean("r", roaming)
        json.putInt("sl", signalLevel)
        json.putInt("dbm", signalDbm)
        json.putInt("as", audioState)
        json.putInt("st", stateId)
    }
}
