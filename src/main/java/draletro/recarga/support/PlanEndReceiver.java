/*
 * Turns the daily alarm into notifications for the stored recharges whose plan ends today or
 * tomorrow. onReceive runs the database reads on a new thread and keeps the broadcast alive with
 * goAsync until that thread ends. Each row becomes one notification on the "plan_end_notif_id"
 * channel, which opens the app when tapped.
 */
package draletro.recarga.support;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.List;

import draletro.recarga.R;
import draletro.recarga.database.NotificationDao;
import draletro.recarga.database.NotificationEntity;
import draletro.recarga.database.NotificationRepository;

/**
 * Daily alarm of AlarmScheduler: notifies the recharges whose plan ends today or tomorrow.
 */
public class PlanEndReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final Context appContext = context.getApplicationContext();
		// finish in the finally releases the broadcast even if a query throws.
		final PendingResult result = goAsync();
		new Thread(() -> {
			try {
				NotificationDao dao = new NotificationRepository(appContext).getDao();
				// Both queries take the same end time of today; the second list is titled as
				// ending tomorrow.
				long today = DateUtils.getEndTime(0);
				notifyPlanEnds(appContext, dao.findByEndTime(today), "Tu plan termina hoy");
				notifyPlanEnds(appContext, dao.findByBeforeEnd(today), "Tu plan termina mañana");
			} finally {
				result.finish();
			}
		}).start();
	}

	private void notifyPlanEnds(Context context, List<NotificationEntity> rows, String title) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		for (NotificationEntity row : rows) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "plan_end_notif_id")
					.setSmallIcon(R.drawable.ic_notification)
					.setContentTitle(title)
					.setContentText("Recarga de nuevo el número " + row.phoneNumber)
					.setAutoCancel(true);
			// Without a launch intent the notification still shows, but tapping it opens nothing.
			if (launch != null)
				builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
			// The id is the phone number cut to int, so a second alert for the same number in this
			// run replaces the first.
			NotificationManagerCompat.from(context).notify((int) row.phoneNumber, builder.build());
		}
	}
}
