/*
 * Snapshot of one carrier's data usage for display: bytes used, the byte limit, a progress value
 * and percentage supplied by the caller, and unlimited and per-day flags. Progress and percentage
 * are stored, not computed here. An unlimited plan that is not per-day always reads as 100 for
 * both. Remaining data is derived from the limit and the usage and clamped at zero.
 */
package draletro.recarga.model.usage;

import java.text.DecimalFormat;

import draletro.recarga.support.units.DataUnit;

public class DataUsageSummary {
	private boolean isUnlimited;
	private boolean isPerDay;
	private int progress;
	private double percentage;
	private long totalDataUsed;
	private long limitData;
	private String carrierName;

	public DataUsageSummary(boolean isUnlimited, boolean isPerDay, int progress, double percentage, long totalDataUsed, long limitData, String carrierName) {
		this.isUnlimited = isUnlimited;
		this.isPerDay = isPerDay;
		this.progress = progress;
		this.percentage = percentage;
		this.totalDataUsed = totalDataUsed;
		this.limitData = limitData;
		this.carrierName = carrierName;
	}

	public String getCarrierName() {
		return carrierName;
	}

	public long getLimitData() {
		return limitData;
	}

	/**
	 * If isUnlimited is true and isPerDay is false, this reports 100 whatever was stored; any
	 * other combination returns the stored value.
	 */
	public double getPercentage() {
		if (isUnlimited && !isPerDay)
			return 100;
		return percentage;
	}

	public String getPercentageFormatted() {
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(1);

		// Keeps one decimal at most, so a percentage of 42.36 shows as "42.4%".
		return df.format(getPercentage()) + "%";
	}

	public int getProgress() {
		if (isUnlimited && !isPerDay)
			return 100;
		return progress;
	}

	public String getRemainingDataFormatted() {
		// Usage above the limit is clamped to 0. For example, a 500-byte limit with 700 bytes used
		// shows 0, not a negative amount.
		long remainingData = limitData - totalDataUsed;
		if (remainingData < 0)
			remainingData = 0;

		DataUnit unit = DataUnit.fromValue(remainingData);
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);

		return df.format(remainingData / (double)unit.getFactor()) + " " + unit.name();
	}

	public String getTotalDataUsageFormatted() {
		DataUnit unit = DataUnit.fromValue(totalDataUsed);
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);

		return df.format(totalDataUsed / (double)unit.getFactor()) + " " + unit.name();
	}

	/**
	 * The long counter is widened to float on return.
	 */
	public float getTotalDataUsed() {
		return totalDataUsed;
	}

	public boolean isPerDay() {
		return isPerDay;
	}

	public boolean isUnlimited() {
		return isUnlimited;
	}

	public void setLimitData(long limitData) {
		this.limitData = limitData;
	}

	/**
	 * Takes a float, but the field is stored as a double.
	 */
	public void setPercentage(float percentage) {
		this.percentage = percentage;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setTotalDataUsed(long totalDataUsed) {
		this.totalDataUsed = totalDataUsed;
	}
}
