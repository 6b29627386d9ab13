package draletro.recarga.support;

import java.util.Calendar;

/**
 * Day values of a recharge's plan. End and before-end times fall at the start of a day, so the daily
 * alarm finds them by exact match.
 */
public class DateUtils {

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	// Start of the day on which a plan of the given days bought today ends.
	public static long getEndTime(int days) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTimeInMillis();
	}

	// Start of the day before the end day.
	public static long getBeforeEndTime(int days) {
		return getEndTime(days - 1);
	}
}
