package draletro.recarga.controller;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;

import com.google.gson.Gson;

import draletro.recarga.R;
import draletro.recarga.model.usage.PrepaidPlan;
import draletro.recarga.support.DataPrefs;
import draletro.recarga.support.units.DataUnit;

/**
 * The plan configured for usage tracking (stored by HistoryActivity through DataPrefs) and its
 * period.
 */
public class PlanController {

	private static final long DAY = 24 * 60 * 60 * 1000L;

	private Context context;

	public PlanController(Context context) {
		this.context = context;
	}

	// null when no plan is configured
	public PrepaidPlan getCurrentPlan() {
		return new Gson().fromJson(DataPrefs.getTrackedPlan(context), PrepaidPlan.class);
	}

	public long getStartDate(PrepaidPlan plan) {
		return plan.getStart_date();
	}

	public long getEndDate(PrepaidPlan plan) {
		return plan.getEnd_date();
	}

	// Whole days until the end of the plan, counting a started day; 0 once it has ended.
	public long getDaysLeft(PrepaidPlan plan) {
		long left = getEndDate(plan) - System.currentTimeMillis();
		return left <= 0 ? 0 : (left + DAY - 1) / DAY;
	}

	public String getDaysLeftText() {
		PrepaidPlan plan = getCurrentPlan();
		return String.format(context.getString(R.string.prepaid_title_days_left), plan == null ? 0 : getDaysLeft(plan));
	}

	// Percent of quota used; 0 for a plan without quota.
	public double usagePercent(long used, long quota) {
		if (quota <= 0)
			return 0;
		return used * 100.0 / quota;
	}

	// Mobile data of the device in the plan period.
	public String getTotalUsage() {
		PrepaidPlan plan = getCurrentPlan();
		long total = 0;
		try {
			NetworkStatsManager manager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
			NetworkStats.Bucket bucket = manager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, null, getStartDate(plan), getEndDate(plan));
			total = bucket.getRxBytes() + bucket.getTxBytes();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return DataUnit.format(total);
	}
}
