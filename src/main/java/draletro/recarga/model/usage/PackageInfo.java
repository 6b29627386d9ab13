/*
 * Pairs an app name with a package name; Gson maps the JSON key "package" onto packageName,
 * because package is a reserved word in Java.
 */
package draletro.recarga.model.usage;

import com.google.gson.annotations.SerializedName;

public class PackageInfo {

	private String appname;
	@SerializedName("package")
	private String packageName;

	public String getAppname() {
		return appname;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

}
