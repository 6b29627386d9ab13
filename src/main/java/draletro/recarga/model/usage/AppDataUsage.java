/*
 * Holds one app's data traffic (upload, download and total byte counts), along with its icon,
 * name, package and uid, and renders those counts as text. Each formatted getter asks
 * DataUnit.fromValue for a unit that suits the amount, divides by that unit's factor as a double,
 * keeps at most two decimals and appends the unit's name. Objects sort by app name.
 */
package draletro.recarga.model.usage;

import android.graphics.drawable.Drawable;

import java.text.DecimalFormat;

import draletro.recarga.support.units.DataUnit;

public class AppDataUsage implements Comparable<AppDataUsage>{
	private Drawable icon;
	private String appName;
	private String packageName;
	private long uploadDataUsage;
	private long downloadDataUsage;
	private long totalDataUsage;

	private int uid;

	/**
	 * Copies the icon, the name and the three counters. packageName and uid are left as they are,
	 * so the target keeps its own identity.
	 */
	public void copyInfoValues(AppDataUsage model) {
		this.icon = model.getIcon();
		this.appName = model.getAppName();
		this.uploadDataUsage = model.getUploadDataUsage();
		this.downloadDataUsage = model.getDownloadDataUsage();
		this.totalDataUsage = model.getTotalDataUsage();
	}

	public String getAppName() {
		return appName;
	}

	/**
	 * No space goes between the number and the unit name here, unlike in
	 * getTotalDataUsageFormatted.
	 */
	public String getDownDataUsageFormatted() {
		DataUnit unit = DataUnit.fromValue(downloadDataUsage);
		DecimalFormat f = new DecimalFormat();
		f.setMaximumFractionDigits(2);
		return f.format(downloadDataUsage / (double)unit.getFactor()) + unit.name() ;
	}


	public long getDownloadDataUsage() {
		return downloadDataUsage;
	}


	public Drawable getIcon() {
		return icon;
	}

	public String getPackageName() {
		return packageName;
	}

	public long getTotalDataUsage() {
		return totalDataUsage;
	}

	/**
	 * Puts a space between the number and the unit name; the upload and download formatters do
	 * not.
	 */
	public String getTotalDataUsageFormatted() {
		DataUnit unit = DataUnit.fromValue(totalDataUsage);
		DecimalFormat f = new DecimalFormat();
		f.setMaximumFractionDigits(2);
		return f.format(totalDataUsage / (double)unit.getFactor()) + " " + unit.name();
	}

	public int getUid() {
		return uid;
	}

	/**
	 * Same steps as the download formatter, also with no space before the unit name.
	 */
	public String getUpDataUsageFormatted() {
		DataUnit unit = DataUnit.fromValue(uploadDataUsage);
		DecimalFormat f = new DecimalFormat();
		f.setMaximumFractionDigits(2);
		return f.format(uploadDataUsage / (double)unit.getFactor()) + unit.name();
	}

	public long getUploadDataUsage() {
		return uploadDataUsage;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setDownloadDataUsage(long downloadDataUsage) {
		this.downloadDataUsage = downloadDataUsage;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setTotalDataUsage(long totalDataUsage) {
		this.totalDataUsage = totalDataUsage;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public void setUploadDataUsage(long uploadDataUsage) {
		this.uploadDataUsage = uploadDataUsage;
	}

	/**
	 * Uses String.compareTo, so ordering is case-sensitive by character code. A null appName on
	 * either object throws NullPointerException.
	 */
	@Override
	public int compareTo(AppDataUsage another) {
		return appName.compareTo(another.getAppName());
	}
}
