package draletro.recarga.model.usage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class PrepaidPlan {


	private long raw_data_amount = 0;
	private int days = 0;
	private long start_date = 0L;
	private long end_date = 0L;
	private String carrier;
	private String free_apps;

	private int getPrepaidDurationByDates()
	{
		// A day is 86,400,000 ms, and that product fits in an int. The division truncates, so 36
		// hours gives 1 day.
		return (int)((this.end_date - this.start_date) / (1000*60*60*24));
	}

	public String getCarrier() {
		return carrier;
	}

	/**
	 * The pattern quotes Z as a literal, so the zone is set to UTC by hand. A null argument
	 * becomes the text "null" and fails parsing. Failures throw RuntimeException instead of
	 * returning 0.
	 */
	public long getCreatedAsTimestamp(String created) {
		Date date = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String createdText = String.valueOf(created);
		try {
			date = sdf.parse(createdText);
			return date.getTime();
		} catch (ParseException e) {
			throw new RuntimeException("Failed to parse date: ", e);
		}
	}

	public int getDays() {
		return days;
	}

	public long getEnd_date() {
		return end_date;
	}

	/**
	 * Also formats in the device's default zone.
	 */
	public String getFormattedDate(long timestamp) {

		// Create a SimpleDateFormat object for displaying date in specified format.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// Create a calendar object that will convert the date and time value in milliseconds to date.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		Date date = calendar.getTime();

		return formatter.format(date);
	}

	public String getFreeApps() {
		return free_apps;
	}

	public long getRaw_data_amount() {
		return raw_data_amount;
	}

	public long getStart_date() {
		return start_date;
	}

	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}

	public void setDays(int days) {
		this.days = days;
	}

	public void setEnd_date(long end_date) {
		this.end_date = end_date;
	}

	public void setFree_apps(String free_apps) {
		this.free_apps = free_apps;
	}

	public void setRaw_data_amount(long raw_data_amount) {
		this.raw_data_amount = raw_data_amount;
	}

	public void setStart_date(long start_date) {
		this.start_date = start_date;
	}
}
