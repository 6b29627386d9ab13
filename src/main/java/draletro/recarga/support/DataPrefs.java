package draletro.recarga.support;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import draletro.recarga.R;

/**
 * The pack catalogue shipped with the app (res/raw) and the usage plan configured by the user.
 */
public class DataPrefs {

	private static final String PREFS = "sp_my_sh_pr_86";

	// JSON array of PlanInfo: every pack of every carrier
	public static String getJsPackages(Context context) {
		return readRaw(context, R.raw.js_packages);
	}

	// JSON array of Offer: the data packs
	public static String getPackageData(Context context) {
		return readRaw(context, R.raw.package_data);
	}

	// JSON array of Offer: the airtime (TAE) offers
	public static String getTaeData(Context context) {
		return readRaw(context, R.raw.tae_data);
	}

	// Gson of the PrepaidPlan whose usage is tracked
	public static void setTrackedPlan(Context context, String plan) {
		prefs(context).edit().putString("sp_plan_sig", plan).apply();
	}

	public static String getTrackedPlan(Context context) {
		return prefs(context).getString("sp_plan_sig", null);
	}

	// Gson of the PlanInfo of that plan
	public static void setPackageConfig(Context context, String pack) {
		prefs(context).edit().putString("sp_pack_cfg", pack).apply();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static String readRaw(Context context, int id) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream is = context.getResources().openRawResource(id)) {
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1)
				out.write(buf, 0, n);
		} catch (IOException e) {
			return "[]";
		}
		return out.toString();
	}
}
