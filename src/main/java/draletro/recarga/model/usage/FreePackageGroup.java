/*
 * Groups package entries under one shared data limit; a limit of -1 marks the group as unlimited,
 * and packages stays null until it is set.
 */
package draletro.recarga.model.usage;

public class FreePackageGroup {

	private int limit;
	private PackageInfo[] packages;

	public int getLimit() {
		return limit;
	}

	public PackageInfo[] getPackages() {
		return packages;
	}

	// A limit of -1 marks unlimited data
	public boolean isUnlimitedData() {
		return (limit ==  -1) ? true : false;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setPackages(PackageInfo[] packages) {
		this.packages = packages;
	}



}
