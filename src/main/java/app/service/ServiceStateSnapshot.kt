/*
 * Copies voice and data state, operator names, roaming, emergency-only and carrier aggregation out
 * of a platform ServiceState once, at construction. writeTo serialises those fields under short
 * keys. equals and hashCode compare only those fields, so snapshots of different platform objects
 * with the same values count as one state.
 */
package app.service

import android.telephony.AccessNetworkConstants
import android.telephony.NetworkRegistrationInfo
import android.telephony.ServiceState
import app.json.JsonObject
import app.json.JsonWritable

/**
 * The fields of a platform ServiceState that the SDK compares and reports. Equal when those
 * fields are equal.
 */
class ServiceStateSnapshot(val serviceStateInternal: ServiceState) : JsonWritable {
    val voiceState: Int = serviceStateInternal.state
    /**
     * Derived from the registration list rather than from a single state getter; see dataStateOf.
     */
    val dataState: Int = dataStateOf(serviceStateInternal)
    val operatorAlpha: String = serviceStateInternal.operatorAlphaLong ?: ""
    val operatorNumeric: String = serviceStateInternal.operatorNumeric ?: ""
    val isRoaming: Boolean = serviceStateInternal.roaming
    val isEmergencyOnly: Boolean = voiceState == ServiceState.STATE_EMERGENCY_ONLY
    /**
     * More than one reported cell bandwidth is taken as carrier aggregation; an empty or
     * single-entry array gives false.
     */
    val isUsingCarrierAggregation: Boolean = serviceStateInternal.cellBandwidths.size > 1

    override fun writeTo(json: JsonObject) {
        json.putInt("vs", voiceState)
        json.putInt("ds", dataState)
        json.putString("op", operatorAlpha)
        json.putString("opn", operatorNumeric)
        json.putBoolean("r", isRoaming)
        json.putBoolean("eo", isEmergencyOnly)
        json.putBoolean("ca", isUsingCarrierAggregation)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ServiceStateSnapshot) return false
        return voiceState == other.voiceState && dataState == other.dataState &&
            operatorAlpha == other.operatorAlpha && operatorNumeric == other.operatorNumeric &&
            isRoaming == other.isRoaming && isEmergencyOnly == other.isEmergencyOnly &&
            isUsingCarrierAggregation == other.isUsingCarrierAggregation
    }

    /**
     * Mixes the same seven fields as equals with the usual 31 multiplier, so equal snapshots hash
     * alike.
     */
    override fun hashCode(): Int {
        var result = voiceState
        result = 31 * result + dataState
        result = 31 * result + operatorAlpha.hashCode()
        result = 31 * result + operatorNumeric.hashCode()
        result = 31 * result + isRoaming.hashCode()
        result = 31 * result + isEmergencyOnly.hashCode()
        result = 31 * result + isUsingCarrierAggregation.hashCode()
        return result
    }

    override fun toString(): String {
        // Shows only the two states and the numeric operator; the operator name, roaming and the
        // flags are left out.
        return "ServiceStateSnapshot(voiceState=$voiceState, dataState=$dataState, operator=$operatorNumeric)"
    }

    companion object {
        /**
         * Data is in service when a packet-switched registration on the cellular transport is
         * registered.
         */
        private fun dataStateOf(state: ServiceState): Int {
            for (info in state.networkRegistrationInfoList) {
                // domain is a bit mask, so a registration covering both circuit- and
                // packet-switched domains counts; registrations on the WLAN transport are skipped.
                if (info.domain and NetworkRegistrationInfo.DOMAIN_PS != 0 &&
                    info.transportType == AccessNetworkConstants.TRANSPORT_TYPE_WWAN && info.isRegistered) {
                    return ServiceState.STATE_IN_SERVICE
                }
            }
            return ServiceState.STATE_OUT_OF_SERVICE
        }

        /**
         * A fresh platform ServiceState: out of service, no operator.
         */
        @JvmStatic
        fun empty(): ServiceStateSnapshot {
            return ServiceStateSnapshot(ServiceState())
        }
    }
}
