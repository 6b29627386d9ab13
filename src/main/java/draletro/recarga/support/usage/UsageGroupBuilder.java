/*
 * Parses a plan's free-app JSON into one usage group per entry, each listing its apps by package
 * and name with no usage filled in.
 */
package draletro.recarga.support.usage;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;

import draletro.recarga.model.usage.AppDataUsage;
import draletro.recarga.model.usage.DataUsageGroup;
import draletro.recarga.model.usage.FreePackageGroup;
import draletro.recarga.model.usage.PackageInfo;
import draletro.recarga.support.units.DataUnit;

/**
 * The free-app groups of a plan (PrepaidPlan.free_apps), with no usage yet.
 */
public class UsageGroupBuilder {

	public static ArrayList<DataUsageGroup> buildGroups(Context context, String freeApps) {
		ArrayList<DataUsageGroup> groups = new ArrayList<>();
		FreePackageGroup[] packs = new Gson().fromJson(freeApps, FreePackageGroup[].class);
		// Gson gives null for null or empty JSON, which yields an empty list.
		if (packs == null)
			return groups;
		for (FreePackageGroup pack : packs) {
			DataUsageGroup group = new DataUsageGroup();
			group.setUnlimitedData(pack.getLimit() == -1);
			// The limit is in MB, so 50 becomes 50 × 1,048,576 = 52,428,800 bytes; -1 becomes
			// -1,048,576 next to the unlimited flag.
			group.setDataLimit(pack.getLimit() * DataUnit.MB.getFactor());
			for (PackageInfo info : pack.getPackages()) {
				AppDataUsage app = new AppDataUsage();
				app.setPackageName(info.getPackageName());
				app.setAppName(info.getAppname());
				group.addApp(app);
			}
			groups.add(group);
		}
		return groups;
	}
}
