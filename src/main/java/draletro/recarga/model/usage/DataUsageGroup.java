/*
 * Models apps whose traffic counts against a shared allowance, which is either a byte limit or
 * marked unlimited. getGroupUsage sums the apps' totals, getTotalGroupUsage reports only the part
 * above the limit, and the formatted methods turn these byte counts into text through DataUnit.
 */
package draletro.recarga.model.usage;

import android.content.Context;

import java.text.DecimalFormat;
import java.util.ArrayList;

import draletro.recarga.R;
import draletro.recarga.support.units.DataUnit;

public class DataUsageGroup {

	private boolean unlimitedData;
	private long dataLimit;
	private ArrayList<AppDataUsage> freeAppsList = new ArrayList<>();

	public void addApp(AppDataUsage app) {
		freeAppsList.add(app);
	}

	public long getDataLimit() {
		return dataLimit;
	}

	public String getDataLimitFormatted(Context context) {
		if (unlimitedData) {
			// An unlimited group shows a localized label, and dataLimit is ignored.
			return context.getResources().getString(R.string.unlimited);
		}
		DataUnit unit = DataUnit.fromValue(dataLimit);
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);

		return df.format(dataLimit / (double)unit.getFactor()) + unit.name();
	}

	public ArrayList<AppDataUsage> getFreeAppsList() {
		return freeAppsList;
	}

	/**
	 * Adds up each app's getTotalDataUsage. An empty list gives 0.
	 */
	public long getGroupUsage() {
		long groupUsage = 0;
		for (AppDataUsage model : freeAppsList)
			groupUsage += model.getTotalDataUsage();
		return groupUsage;
	}

	public String getGroupUsageFormatted() {
		long groupUsage = getGroupUsage();
		DataUnit unit = DataUnit.fromValue(groupUsage);
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);

		return df.format(groupUsage / (double)unit.getFactor()) + unit.name();
	}

	/**
	 * Returns only the usage above the limit. For example, apps totalling 700 bytes against a
	 * 500-byte limit give 200, while 300 bytes against 500 give 0. An unlimited group always gives
	 * 0.
	 */
	public long getTotalGroupUsage() {
		if (unlimitedData)
			return 0;
		long totalUsage = getGroupUsage();

		totalUsage = totalUsage - dataLimit;
		if (totalUsage < 0)
			return 0;
		return totalUsage;
	}

	public String getTotalGroupUsageFormatted() {
		long groupUsage = getTotalGroupUsage();
		DataUnit unit = DataUnit.fromValue(groupUsage);
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);

		// Puts a space before the unit name; getDataLimitFormatted and getGroupUsageFormatted do
		// not.
		return df.format(groupUsage / (double)unit.getFactor()) + " " + unit.name();
	}

	public boolean isUnlimitedData() {
		return unlimitedData;
	}

	public void setDataLimit(long dataLimit) {
		this.dataLimit = dataLimit;
	}

	/**
	 * Stores the given list reference itself, so later addApp calls also change the caller's list.
	 */
	public void setFreeAppsList(ArrayList<AppDataUsage> freeAppsList) {
		this.freeAppsList = freeAppsList;
	}

	public void setUnlimitedData(boolean unlimitedData) {
		this.unlimitedData = unlimitedData;
	}

}
