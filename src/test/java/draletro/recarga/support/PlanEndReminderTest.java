/*
 * Robolectric test of the daily plan-end alarm. It stores one plan ending after 0 days and one
 * after 10 days, schedules the alarm and fires its broadcast directly. Only the 0-day plan must
 * produce a notification, on the plan_end_notif_id channel.
 */
package draletro.recarga.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import draletro.recarga.database.NotificationDao;
import draletro.recarga.database.NotificationEntity;
import draletro.recarga.database.NotificationRepository;

@RunWith(RobolectricTestRunner.class)
public class PlanEndReminderTest {

	@Test
	public void dailyAlarmNotifiesOnlyPlansThatEnd() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NotificationDao dao = new NotificationRepository(app).getDao();
		// The inserts run on a thread that is joined, so both rows exist before the alarm fires.
		Thread insert = new Thread(() -> {
			dao.insert(new NotificationEntity(5511110001L, 101, "SIN_LIMITE", 0, 0, DateUtils.getBeforeEndTime(0), DateUtils.getEndTime(0)));
			dao.insert(new NotificationEntity(5511110002L, 102, "SIN_LIMITE", 10, 0, DateUtils.getBeforeEndTime(10), DateUtils.getEndTime(10)));
		});
		insert.start();
		insert.join();

		AlarmScheduler.scheduleDailyAlarm(app);
		assertTrue(AlarmScheduler.isAlarmScheduled(app));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

		// Sends the alarm's saved intent at once instead of waiting a day.
		app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Polls up to 100 times with 50 ms sleeps, about 5 s, idling the main looper, since the
		// receiver's work can finish later.
		for (int i = 0; i < 100 && notifications.size() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The extra wait lets a wrong second notification appear before the count is checked.
		Thread.sleep(200);
		assertEquals(1, notifications.size());
		// The id is the phone number narrowed to int: 5511110001 minus 2^32 gives 1216142705.
		Notification n = notifications.getNotification((int) 5511110001L);
		assertEquals("plan_end_notif_id", n.getChannelId());
	}
}
