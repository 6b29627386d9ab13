/*
 * Schedules a daily broadcast to PlanEndReceiver and records in shared preferences that it did, so
 * callers can check the flag before scheduling again.
 */
package draletro.recarga.support;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * The daily alarm that checks for plans that end (PlanEndReceiver). Scheduled once; the flag
 * sp_notif_act remembers it.
 */
public class AlarmScheduler {

	private static final String PREFS = "sp_my_sh_pr_86";
	private static final String KEY = "sp_notif_act";

	public static boolean isAlarmScheduled(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false);
	}

	// Every day from the next 10:00
	public static void scheduleDailyAlarm(Context context) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 10);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// A time already reached moves to tomorrow: at 09:30 the first alarm is today at 10:00,
		// and at 10:00 or 15:00 it is tomorrow at 10:00.
		if (c.getTimeInMillis() <= System.currentTimeMillis())
			c.add(Calendar.DAY_OF_MONTH, 1);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent(context));

		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, true).apply();
	}

	private static PendingIntent alarmIntent(Context context) {
		// Request code 0 and the same intent give the same PendingIntent on each call, so a new
		// schedule replaces the previous alarm instead of adding one.
		return PendingIntent.getBroadcast(context, 0, new Intent(context, PlanEndReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
