/*
 * Turns voice service-state transitions between in-service, out-of-service and emergency-only into
 * tagged JSON messages saved through Monitor. ServiceStateMonitor keeps a single lastState and is
 * re-checked whenever its report provider is polled. ServiceStateTrace buffers per-subscription
 * records, drops near-duplicates and flushes them every four minutes or on report. It passes each
 * accepted record, with its previous state, to ServiceStateTickets, which classifies the
 * transition and decides whether to send a ticket. Its two subclasses differ in where the cell
 * identity comes from: registration info on API R and above, or cell-location callbacks with a
 * five-second delay.
 */
package app.service

import android.annotation.TargetApi
import android.os.Build
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import app.async.ExecutorHolder
import e.d.cell.CellIdentitySnapshot
import e.d.cell.CellSnapshot
import app.ims.AndroidEnv
import app.telephony.ims.TelephonyManagerWrapper
import app.json.JsonObject
import app.json.JsonWritable
import permissions.FeatureFlags
import app.prefs.DataTransferStats
import app.signal.SignalStrength
import app.storage.IStorage
import app.telephony.CellLocationListener
import app.telephony.PhoneObserver
import app.telephony.ServiceStateListener
import app.core.Clock
import com.tm.monitoring.Monitor
import com.tm.monitoring.ReportBuilder
import com.tm.monitoring.ReportModule
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class ServiceStateMonitor(monitor: Monitor) : ReportModule {
    private val monitor: Monitor
    private val telephonyManager: TelephonyManagerWrapper

    /**
     * Clock.uptime() value stored when service leaves IN_SERVICE. It stays 0 until the first such
     * loss, so a regain seen without a recorded loss is measured from uptime zero.
     */
    private var lastChangeTime: Long = 0

    /**
     * Last voice state handled by onServiceStateChanged. The value -1 marks an unknown baseline
     * (SIM not ready) and matches none of the transition branches, so the next state only becomes
     * the new baseline.
     */
    private var lastState: Int = 0

    /**
     * The initial state is checked once before registering as a header, so a state that differs
     * from the stored baseline is handled immediately.
     */
    init {
        this.monitor = monitor
        telephonyManager = AndroidEnv.getTelephonyManager()

        lastState = DataTransferStats.currentNetworkType

        checkServiceState(lastState)

        monitor.addHeader(this)
    }

    override fun getTag(): String {
        return "Ser"
    }

    override fun getVersion(): String {
        return "v{2}"
    }

    /**
     * The provider never adds text to the report because it returns null. Each report call only
     * serves as a poll that re-runs the transition check on the current service state.
     */
    override fun getReporter(): ReportModule.Provider {
        return object : ReportModule.Provider {
            override fun report(): StringBuilder? {
                onServiceStateChanged(
                    telephonyManager.serviceState.serviceStateInternal
                )
                return null
            }
        }
    }

    /**
     * The message is keyed by the service level code, and dt carries the transition time. The
     * network environment is captured when the message is built, which for a scheduled report is
     * ten seconds after the transition.
     */
    private fun buildMessage(serviceLevel: ServiceLevel, transitionTime: Long): JsonObject {
        val json = JsonObject()
        val message = JsonObject()
        message.putLongAsString("dt", transitionTime)
        message.merge(
            ReportBuilder.networkEnvironment(
                ReportBuilder.ReportPhase.INIT,
                Clock.now()
            )
        )
        json.putObject(serviceLevel.code, message)
        return json
    }

    private fun sendMessage(message: JsonObject) {
        // Messages from this class are saved under the tag "Ser".
        monitor.saveTag(getTag(), message.toString())
    }

    private fun reportTransition(transition: ServiceLevel) {
        sendMessage(
            buildMessage(
                transition,
                Clock.now()
            )
        )
    }

    /**
     * The transition time is captured now, so the delayed message still carries the moment the
     * change happened.
     */
    private fun scheduleReport(transition: ServiceLevel) {
        val transitionTime = Clock.now()
        ExecutorHolder.getExecutor().schedule(10, TimeUnit.SECONDS, Runnable {
            sendMessage(
                buildMessage(
                    transition,
                    transitionTime
                )
            )
        })
    }

    /**
     * Does nothing when no feature flags are available or the location-request flag is off.
     */
    private fun reportNetworkStatus() {
        val featureFlags: FeatureFlags? = Monitor.getFeatureFlags()
        if (featureFlags != null) {
            if (featureFlags.isFsLossLocationRequested()) {
                monitor.onTrigger(featureFlags.getFsLossLocationMode())
            }
        }
    }

    /**
     * Only runs the full handler when the current voice state differs from previousState.
     */
    private fun checkServiceState(previousState: Int) {
        val serviceState: ServiceStateSnapshot = this.telephonyManager.serviceState
        if (previousState != serviceState.voiceState) {
            this.onServiceStateChanged(serviceState.serviceStateInternal)
        }
    }

    /**
     * Compares the new state with lastState and sends at most one message per call. Equal
     * out-of-service or emergency-only states also report, so every poll without service produces
     * another message.
     */
    fun onServiceStateChanged(serviceState: ServiceState) {
        var timeWithoutService: Long
        try {
            // Without a ready SIM, no transition is evaluated and the baseline is reset.
            if (telephonyManager.simState != TelephonyManager.SIM_STATE_READY) {
                lastState = -1
                return
            }

            val currentState = serviceState.state
            // Leaving IN_SERVICE, either to out-of-service here or to emergency-only below, is the
            // only case that stamps lastChangeTime. A path of in-service, then out-of-service,
            // then emergency-only, then in-service is therefore measured from the original loss.
            if (currentState == ServiceState.STATE_OUT_OF_SERVICE && lastState == ServiceState.STATE_IN_SERVICE) {
                lastChangeTime = Clock.uptime()
                reportTransition(ServiceLevel.FULL_SERVICE_LOSS)
            } else if (currentState == ServiceState.STATE_EMERGENCY_ONLY && lastState == ServiceState.STATE_OUT_OF_SERVICE) {
                // Moving from out-of-service to emergency-only is reported with a ten-second delay
                // rather than immediately.
                scheduleReport(ServiceLevel.LIMITED_NO_SERVICE)
            } else if (currentState == ServiceState.STATE_OUT_OF_SERVICE && lastState == ServiceState.STATE_EMERGENCY_ONLY) {
                reportTransition(ServiceLevel.FULL_SERVICE_LOSS)
            } else if (currentState == ServiceState.STATE_EMERGENCY_ONLY && lastState == ServiceState.STATE_IN_SERVICE) {
                reportTransition(ServiceLevel.LIMITED_NO_SERVICE)
                lastChangeTime = Clock.uptime()
            } else if (currentState == ServiceState.STATE_EMERGENCY_ONLY && lastState == ServiceState.STATE_EMERGENCY_ONLY) {
                reportTransition(ServiceLevel.LIMITED_NO_SERVICE)
            } else if (currentState == ServiceState.STATE_OUT_OF_SERVICE && lastState == ServiceState.STATE_OUT_OF_SERVICE) {
                reportTransition(ServiceLevel.FULL_SERVICE_LOSS)
            } else if (currentState == ServiceState.STATE_IN_SERVICE && (lastState == ServiceState.STATE_OUT_OF_SERVICE || lastState == ServiceState.STATE_EMERGENCY_ONLY)) {
                // Regained service is only reported after more than 15 seconds without it
                timeWithoutService = Clock.uptime() - lastChangeTime
                // Example: a loss stamped at uptime 100000 with service back at 112000 gives
                // 12000, so nothing is sent. Service back at 116000 gives 16000, which schedules a
                // FULL_SERVICE message ten seconds later and calls reportNetworkStatus.
                if (lastState == ServiceState.STATE_OUT_OF_SERVICE && timeWithoutService > 15000L || lastState == ServiceState.STATE_EMERGENCY_ONLY && timeWithoutService > 15000L) {
                    scheduleReport(ServiceLevel.FULL_SERVICE)
                    reportNetworkStatus()
                }
            }

            // Reached only when no exception was thrown, so a failing call leaves the previous
            // baseline in place.
            lastState = currentState
        } catch (ex: Exception) {
            Monitor.logException(ex)
        }
    }

    /**
     * Base for per-subscription service-state tracing. Subclasses build records and decide when to
     * hand them to addRecord, which filters duplicates, buffers them and feeds the ticketer. It is
     * both a header module and its own report provider.
     */
    abstract class ServiceStateTrace internal constructor() : ServiceStateListener, ReportModule, ReportModule.Provider {
        private val records: MutableList<ServiceStateRecord>
        private val ticketer: ServiceStateTickets
        /**
         * Latest accepted snapshot per subscription id, used as the previous state of the next
         * accepted record.
         */
        private val serviceStates: MutableMap<Int, ServiceStateSnapshot>
        /**
         * Clock.uptime() of the last loss of in-service, per subscription id.
         */
        private val lastFullServiceLossTimes: MutableMap<Int, Long>

        init {
            records = java.util.ArrayList()
            ticketer = ServiceStateTickets()
            serviceStates = LinkedHashMap()
            lastFullServiceLossTimes = LinkedHashMap()

            // Constructing the ticketer above has already registered it as a header before this
            // trace registers itself.
            Monitor.getInstance().addHeader(this)

            // Periodically store the collected records
            ExecutorHolder.getExecutor().scheduleRepeating(
                4,
                TimeUnit.MINUTES,
                ActionRunnable({ flushRecords() })
            )
        }

        /**
         * Returns ServiceStateSnapshot.empty() for a subscription that has not had a record
         * accepted yet.
         */
        fun getServiceState(subId: Int): ServiceStateSnapshot {
            return if (serviceStates.containsKey(subId)) {
                serviceStates[subId]!!
            } else {
                ServiceStateSnapshot.empty()
            }
        }

        private fun persistRecords(records: ArrayList<ServiceStateRecord>) {
            Monitor.getInstance().saveTag(getTag(), buildRecordsMessage(records).toString())
        }

        private fun buildRecordsMessage(records: ArrayList<ServiceStateRecord>): JsonObject {
            val message = JsonObject()
            message.putNestedElements("records", "record", records)
            return message
        }

        /**
         * Storage is optional; when present, its limit is set to 40 before the batch is saved.
         */
        private fun uploadRecords(records: ArrayList<ServiceStateRecord>) {
            val storage: IStorage? = Monitor.getStorage()
            if (storage != null) {
                storage.setLimit(40)
                storage.saveRecords(records)
            }
        }

        /**
         * Both lookups happen before their stores are updated. The previous snapshot is read
         * before putServiceState replaces it, and the loss time is read before
         * recordFullServiceLoss may overwrite it, so the ticket compares against the state and
         * loss time from before this record.
         */
        private fun processRecord(record: ServiceStateRecord) {
            val previousServiceState =
                getServiceState(record.subscriptionId)
            putServiceState(record)

            val lastFullServiceLossTime: Long = getLastFullServiceLossTime(record.subscriptionId)
            recordFullServiceLoss(
                record.subscriptionId,
                record.serviceState.voiceState,
                previousServiceState.voiceState
            )

            ticketer.onServiceStateChanged(
                record.timestamp,
                record.subscriptionId,
                record.serviceState,
                previousServiceState,
                lastFullServiceLossTime
            )
        }

        private fun putServiceState(record: ServiceStateRecord) {
            serviceStates[record.subscriptionId] = record.serviceState
        }

        fun recordFullServiceLoss(subscriptionId: Int, voiceState: Int, prevVoiceState: Int) {
            if (voiceState == ServiceState.STATE_OUT_OF_SERVICE && prevVoiceState == ServiceState.STATE_IN_SERVICE || voiceState == ServiceState.STATE_EMERGENCY_ONLY && prevVoiceState == ServiceState.STATE_IN_SERVICE) {
                lastFullServiceLossTimes[subscriptionId] = Clock.uptime()
            }
        }

        /**
         * Falls back to the current uptime. With no recorded loss, the FULL_SERVICE gap in
         * shouldReport is therefore about zero and no FULL_SERVICE ticket is sent.
         */
        fun getLastFullServiceLossTime(subscriptionId: Int): Long {
            return if (lastFullServiceLossTimes.containsKey(subscriptionId)) {
                lastFullServiceLossTimes[subscriptionId]!!
            } else {
                Clock.uptime()
            }
        }

        private fun flushRecords() {
            if (!records.isEmpty()) {
                // The buffer is copied and cleared before saving, so the batch that is persisted
                // and uploaded is fixed, and records added afterwards go into the next flush.
                val batch = ArrayList(records)
                records.clear()
                persistRecords(batch)
                uploadRecords(batch)
            }
        }

        abstract fun createRecord(
            serviceState: ServiceStateSnapshot,
            subscriptionId: Int
        ): ServiceStateRecord

        abstract fun emitRecord(record: ServiceStateRecord)

        /**
         * Only records that pass isNewRecord are buffered and processed, so duplicates neither
         * update the stored state nor produce tickets.
         */
        fun addRecord(record: ServiceStateRecord) {
            if (isNewRecord(record)) {
                records.add(record)
                processRecord(record)
            }
        }

        /**
         * A record is a duplicate when a buffered record has the same subscription, equal
         * service-state fields and an equal cell identity within the time window in either
         * direction. Example: identical records at 1000 and 100000 differ by 99000 ms, so the
         * second is dropped. Only records since the last flush are checked.
         */
        fun isNewRecord(record: ServiceStateRecord): Boolean {
            for (rec in records) {
                if (rec.subscriptionId == record.subscriptionId &&
                    sameServiceState(
                        rec.serviceState,
                        record.serviceState
                    ) && sameCell(
                        rec.cellIdentity,
                        record.cellIdentity
                    )
                ) {

                    val dt: Long = abs(rec.timestamp - record.timestamp);

                    // If 2 minutes have not passed
                    if (dt <= 120_000) {
                        return false
                    }
                }
            }
            return true
        }

        fun sameCell(cellIdentity1: CellIdentitySnapshot, cellIdentity2: CellIdentitySnapshot): Boolean {
            return cellIdentity1 == cellIdentity2
        }

        /**
         * Only these seven fields count; other fields of the snapshot do not make a record new.
         */
        fun sameServiceState(serviceState1: ServiceStateSnapshot, serviceState2: ServiceStateSnapshot): Boolean {
            return serviceState1.voiceState == serviceState2.voiceState && serviceState1.dataState == serviceState2.dataState && serviceState1.operatorAlpha == serviceState2.operatorAlpha && serviceState1.operatorNumeric == serviceState2.operatorNumeric && serviceState1.isRoaming == serviceState2.isRoaming && serviceState1.isEmergencyOnly == serviceState2.isEmergencyOnly && serviceState1.isUsingCarrierAggregation == serviceState2.isUsingCarrierAggregation
        }

        /**
         * Subclasses decide whether emitRecord adds the record now or later.
         */
        override fun onServiceStateChanged(serviceState: ServiceStateSnapshot, subscriptionId: Int) {
            emitRecord(createRecord(serviceState, subscriptionId))
        }

        override fun getTag(): String {
            return "ServiceStateTrace"
        }

        override fun getVersion(): String {
            return "v{1}"
        }

        override fun getReporter(): ReportModule.Provider {
            return this
        }

        /**
         * The returned text is built from the buffer before flushing, so the same records also go
         * to saveTag and storage. collectServiceState then polls the current states, which start
         * the next buffer.
         */
        override fun report(): StringBuilder {
            val message = buildRecordsMessage(ArrayList(records))
            flushRecords()
            collectServiceState()
            return StringBuilder(message.toString())
        }

        /**
         * On multi-SIM devices, both the primary and the secondary telephony managers are polled,
         * each with its own subscription id.
         */
        fun collectServiceState() {
            val telephonyManager: TelephonyManagerWrapper = AndroidEnv.getTelephonyManager()
            if (telephonyManager.isMultiSim) {
                val tm1: TelephonyManagerWrapper = AndroidEnv.getTelephonyManagerPrimary()
                onServiceStateChanged(tm1.serviceState, tm1.subscriptionId)

                val tm2: TelephonyManagerWrapper = AndroidEnv.getTelephonyManagerSecondary()
                onServiceStateChanged(tm2.serviceState, tm2.subscriptionId)
            } else {
                onServiceStateChanged(
                    telephonyManager.serviceState,
                    telephonyManager.subscriptionId
                )
            }
        }

        /**
         * Drops buffered records without persisting or uploading them.
         */
        fun clearRecords() {
            records.clear()
        }

        /**
         *
         * @param timestamp The time at which the values were collected
         */
        open class RecordBase internal constructor(
            open val timestamp: Long,
            open val subscriptionId: Int,
            val voiceState: Int,
            val cellId: Int,
            val areaCode: Int,
            val networkType: Int
        )

        /**
         * The base fields voiceState, cellId, areaCode and networkType are taken from the
         * snapshots at construction. A later assignment to cellIdentity changes only the identity
         * written to JSON and used for comparison.
         */
        class ServiceStateRecord internal constructor(
            override val timestamp: Long,
            override val subscriptionId: Int,
            val serviceState: ServiceStateSnapshot,
            var cellIdentity: CellIdentitySnapshot
        ) : RecordBase(
            timestamp,
            subscriptionId,
            serviceState.voiceState,
            cellIdentity.cellId,
            cellIdentity.areaCode,
            cellIdentity.cellType.id
        ), JsonWritable {

            /**
             * Writes ts as a string, the snapshot under "ss", the cell identity under "ci" and the
             * subscription id under "subId".
             */
            override fun writeTo(message: JsonObject) {
                message.putLongAsString("ts", timestamp)
                message.putElement("ss", serviceState).putElement("ci", cellIdentity)
                    .putInt("subId", subscriptionId)
            }

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is ServiceStateRecord) return false

                return (timestamp == other.timestamp && this.subscriptionId == other.subscriptionId && this.serviceState == other.serviceState && this.cellIdentity == other.cellIdentity)
            }

            override fun hashCode(): Int {
                var result = timestamp.hashCode()
                result = 31 * result + subscriptionId
                result = 31 * result + serviceState.hashCode()
                result = 31 * result + cellIdentity.hashCode()
                return result
            }

            override fun toString(): String {
                return "Record(ts=${timestamp}, subscriptionId=${subscriptionId}, serviceState=${serviceState}, cellIdentity=${cellIdentity})"
            }
        }

        companion object {
            /**
             * Each call builds a new trace, which registers its own listeners and header and
             * starts its own four-minute flush. API level R and above get the registration-info
             * variant.
             */
            @JvmStatic
            fun getInstance(): ServiceStateTrace {
                return if (AndroidEnv.getSdkVersion() >= Build.VERSION_CODES.R) {
                    ModernServiceStateTrace()
                } else {
                    LegacyServiceStateTrace()
                }
            }
        }
    }

    /**
     * Wraps a Kotlin lambda as a Runnable for the executor's scheduling calls.
     */
    internal class ActionRunnable(private val action: () -> Unit) : Runnable {
        override fun run() {
            action.invoke()
        }
    }

    @TargetApi(Build.VERSION_CODES.R)
    class ModernServiceStateTrace : ServiceStateTrace() {

        init {
            Monitor.getInstance().phoneObserver.addServiceStateListener(this)
        }

        /**
         * Records are added immediately because the cell identity comes from the same
         * service-state object.
         */
        override fun emitRecord(record: ServiceStateRecord) {
            addRecord(record)
        }

        override fun createRecord(
            serviceState: ServiceStateSnapshot,
            subscriptionId: Int
        ): ServiceStateRecord {
            // When several registration entries are registered, the last one in the list supplies
            // the identity. With none registered, the default identity is kept.
            var identity = CellIdentitySnapshot.defaultIdentity()
            for (regInfo in serviceState.serviceStateInternal.networkRegistrationInfoList) {
                if (regInfo.isRegistered) {
                    identity = CellIdentitySnapshot.fromCellIdentity(regInfo.cellIdentity)
                }
            }
            return ServiceStateRecord(
                Clock.now(),
                subscriptionId,
                serviceState,
                identity
            )
        }
    }

    /**
     *
     * This class records the [ServiceState] of a [TelephonyManager].
     */
    class LegacyServiceStateTrace : ServiceStateTrace(), CellLocationListener {
        /**
         * Latest cell identity per subscription id, filled by cell-location callbacks.
         */
        private val cellIdentities: MutableMap<Int, CellIdentitySnapshot>

        init {
            cellIdentities = LinkedHashMap()

            val phoneObserver: PhoneObserver = Monitor.getInstance().phoneObserver
            phoneObserver.addCellLocationListener(this)
            phoneObserver.addServiceStateListener(this)
        }

        private fun getCellIdentity(subId: Int): CellIdentitySnapshot {
            var identity = CellIdentitySnapshot.defaultIdentity()
            if (cellIdentities.containsKey(subId)) {
                identity = cellIdentities[subId]!!
            }
            return identity
        }

        /**
         * Adds a grace period for missing the cell event when the service state changes.
         */
        override fun emitRecord(record: ServiceStateRecord) {
            // After five seconds, the record is re-checked against the latest cell identity before
            // being added.
            ExecutorHolder.getExecutor().schedule(5, TimeUnit.SECONDS, Runnable {
                addDelayedRecord(
                    record
                )
            })
        }

        /**
         * Later delayed records for this subscription pick up this identity.
         */
        override fun onCellLocationChanged(location: CellSnapshot, subscriptionId: Int) {
            cellIdentities[subscriptionId] =
                CellIdentitySnapshot.fromLocation(location.location)
        }

        override fun onSignalStrengthChanged(signalStrength: SignalStrength, subscriptionId: Int) {

        }

        override fun createRecord(
            serviceState: ServiceStateSnapshot,
            subscriptionId: Int
        ): ServiceStateRecord {
            val identity = getCellIdentity(subscriptionId)
            return ServiceStateRecord(
                Clock.now(),
                subscriptionId,
                serviceState,
                identity
            )
        }

        /**
         * Replaces the identity captured at creation with the newest one for the subscription, if
         * a cell-location update arrived in the meantime, then runs the usual duplicate filter.
         */
        fun addDelayedRecord(record: ServiceStateRecord) {
            val identity = getCellIdentity(record.subscriptionId)
            if (identity != record.cellIdentity) {
                record.cellIdentity = identity
            }

            addRecord(record)
        }
    }

    /**
     * Classifies a voice-state transition and saves a tagged ticket message for it. It adds
     * nothing to reports itself.
     */
    class ServiceStateTickets : ReportModule {

        enum class TicketType(val code: String) {
            FULL_SERVICE_LOSS("FSL"),
            LIMITED_NO_SERVICE("LNS"),
            FULL_SERVICE("FS"),
            UNKNOWN("UNKNOWN");

            companion object {
                /**
                 * Uses the same table as ServiceStateMonitor. Moving to out-of-service from any of
                 * the three states is FULL_SERVICE_LOSS, moving to emergency-only from any of them
                 * is LIMITED_NO_SERVICE, and moving to in-service from out-of-service or
                 * emergency-only is FULL_SERVICE. Anything else, such as in-service to in-service
                 * or a previous state outside these three, is UNKNOWN.
                 */
                fun fromStates(lastState: Int, nextState: Int): TicketType {
                    if (nextState == ServiceState.STATE_OUT_OF_SERVICE && lastState == ServiceState.STATE_IN_SERVICE || nextState == ServiceState.STATE_OUT_OF_SERVICE && lastState == ServiceState.STATE_EMERGENCY_ONLY || nextState == ServiceState.STATE_OUT_OF_SERVICE && lastState == ServiceState.STATE_OUT_OF_SERVICE) {
                        return FULL_SERVICE_LOSS
                    } else if (nextState == ServiceState.STATE_EMERGENCY_ONLY && lastState == ServiceState.STATE_OUT_OF_SERVICE || nextState == ServiceState.STATE_EMERGENCY_ONLY && lastState == ServiceState.STATE_IN_SERVICE || nextState == ServiceState.STATE_EMERGENCY_ONLY && lastState == ServiceState.STATE_EMERGENCY_ONLY) {
                        return LIMITED_NO_SERVICE
                    } else if (nextState == ServiceState.STATE_IN_SERVICE && (lastState == ServiceState.STATE_OUT_OF_SERVICE || lastState == ServiceState.STATE_EMERGENCY_ONLY)) {
                        return FULL_SERVICE
                    }

                    return UNKNOWN
                }
            }
        }

        init {
            Monitor.getInstance().addHeader(this)
        }

        /**
         * dt is the record's timestamp, while the network environment is captured when the message
         * is built.
         */
        private fun buildMessage(
            type: TicketType,
            subscriptionId: Int,
            transitionTime: Long
        ): JsonObject {
            val json = JsonObject()
            val message = JsonObject()
            message.putLongAsString("dt", transitionTime)
            message.putInt("subId", subscriptionId)
            message.merge(
                ReportBuilder.networkEnvironment(
                    ReportBuilder.ReportPhase.INIT,
                    Clock.now()
                )
            )
            json.putObject(type.code, message)
            return json
        }

        private fun sendMessage(message: JsonObject) {
            Monitor.getInstance().saveTag(getTag(), message.toString())
        }

        override fun getTag(): String {
            return "ServiceStateTickets"
        }

        override fun getVersion(): String {
            return "v{1}"
        }

        /**
         * Tickets reach Monitor only through saveTag, since this provider contributes nothing to
         * reports.
         */
        override fun getReporter(): ReportModule.Provider {
            return NullTicketCallback
        }

        fun onServiceStateChanged(
            timestamp: Long,
            subscriptionId: Int,
            currentServiceState: ServiceStateSnapshot,
            lastKnownServiceState: ServiceStateSnapshot,
            lastFullServiceLossTime: Long
        ) {
            // The previous state is passed first: in-service after out-of-service is FULL_SERVICE,
            // not the reverse.
            val type = TicketType.fromStates(lastKnownServiceState.voiceState, currentServiceState.voiceState)
            if (shouldReport(type, lastFullServiceLossTime)) {
                sendMessage(buildMessage(type, subscriptionId, timestamp))
            }
        }

        /**
         * UNKNOWN is never reported, and FULL_SERVICE is reported only at least 15000 ms after the
         * last loss. Example: a loss at uptime 200000 with service back at 214000 gives 14000 and
         * no ticket; at 215000 it gives 15000 and a ticket.
         */
        fun shouldReport(ticketType: TicketType, lastFullServiceLossTime: Long): Boolean {
            if (ticketType == TicketType.FULL_SERVICE) {
                val dt: Long = Clock.uptime() - lastFullServiceLossTime

                if (dt >= 15_000) {
                    return true
                }
            } else if (ticketType != TicketType.UNKNOWN) {
                return true
            }

            return false
        }

        private object NullTicketCallback : ReportModule.Provider {
            override fun report(): StringBuilder? {
                return null
            }
        }
    }
}
