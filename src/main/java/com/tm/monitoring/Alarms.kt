/*
 * Sets the SDK's alarms on the platform AlarmManager. Each alarm is a broadcast to Receiver that
 * carries the alarm's id. AlarmScheduler sets and cancels these alarms. setListener() makes a
 * scheduler the current one, and Receiver passes each fired id to that scheduler's listener.
 * BootReceiver asks the monitor to set its after-reboot alarm.
 */
package com.tm.monitoring

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import app.ims.AndroidEnv

/**
 * The SDK's alarms (heartbeat, after-reboot start) on the platform AlarmManager; [Receiver]
 * hands each one to the scheduler's listener, [BootReceiver] sets the after-reboot one.
 */
object Alarms {

    class AlarmScheduler private constructor() {
        private var listener: Listener? = null
        private val scheduled = HashSet<Int>()

        interface Listener {
            fun onAlarm(id: Int)
        }

        /**
         * Also makes this scheduler the one Receiver delivers to. Until some scheduler calls this,
         * fired alarms are dropped.
         */
        fun setListener(listener: Listener) {
            this.listener = listener
            current = this
        }

        /** Repeats every [delayMs], first after [delayMs]. */
        fun schedule(id: Int, delayMs: Int) {
            // Elapsed realtime keeps counting while the device sleeps. Example: a delay of 60000
            // fires about a minute from now and then roughly every minute, because inexact repeats
            // may be batched.
            val first = SystemClock.elapsedRealtime() + delayMs
            alarmManager().setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, first, delayMs.toLong(), intentFor(id))
            // The ids are kept so that cancel() can rebuild the matching PendingIntents.
            scheduled.add(id)
        }

        /** Once, after [delayMs]. */
        fun scheduleDelayed(id: Int, delayMs: Int) {
            alarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, intentFor(id))
            scheduled.add(id)
        }

        fun cancel() {
            // The PendingIntent is rebuilt with the same id, so it matches the alarm that was set
            // and AlarmManager cancels it.
            scheduled.forEach { alarmManager().cancel(intentFor(it)) }
            scheduled.clear()
        }

        internal fun deliver(id: Int) {
            listener?.onAlarm(id)
        }

        private fun alarmManager() = AndroidEnv.appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        private fun intentFor(id: Int): PendingIntent {
            val intent = Intent(AndroidEnv.appContext, Receiver::class.java).putExtra(EXTRA_ID, id)
            // The id is the request code because extras do not make two intents different.
            // Scheduling the same id again replaces that id's alarm.
            return PendingIntent.getBroadcast(AndroidEnv.appContext, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        companion object {
            internal var current: AlarmScheduler? = null

            @JvmStatic
            fun create() = AlarmScheduler()
        }
    }

    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without the extra delivers -1.
            AlarmScheduler.current?.deliver(intent.getIntExtra(EXTRA_ID, -1))
        }
    }

    /** After a reboot, sets the alarm that starts the SDK once the device has warmed up. */
    class BootReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The alarm is set only on boot-completed and only when the monitor is already
            // initialized.
            if (intent.action == Intent.ACTION_BOOT_COMPLETED && Monitor.isInitialized()) {
                Monitor.getInstance().scheduleAfterReboot()
            }
        }
    }

    private const val EXTRA_ID = "alarm_id"
}
