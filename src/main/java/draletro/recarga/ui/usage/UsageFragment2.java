/*
 * Builds a data-usage screen from JSON bundled as the raw resource example_pack, showing only apps
 * installed on the device. onCreateView inflates the layout and sets up the RecyclerView and its
 * divider. It then wires the config button to the host callback and calls loadUsageData.
 * loadUsageData parses the JSON into a group of unlimited free apps and a list of metered apps,
 * sums the metered totals against the quota into a DataUsageSummary, and gives all three to a
 * UsageAdapter. Everything relies on the context saved in onAttach.
 */
package draletro.recarga.ui.usage;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import draletro.recarga.R;
import draletro.recarga.freepacks.UsageAdapter;
import draletro.recarga.callback.RechargeChoiceCallback;
import draletro.recarga.controller.PlanController;
import draletro.recarga.model.usage.AppDataUsage;
import draletro.recarga.model.usage.DataUsageGroup;
import draletro.recarga.model.usage.DataUsageSummary;
import draletro.recarga.support.DividerDecoration;
import draletro.recarga.support.units.DataUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a sample usage breakdown built from a bundled JSON resource. The host context must
 * implement RechargeChoiceCallback, or attaching fails.
 */
public class UsageFragment2 extends Fragment {

    /**
     * Set in onAttach and called when the config button is clicked.
     */
    private RechargeChoiceCallback callback;
    /**
     * Saved in onAttach; every package-manager lookup and drawable load below uses it, so none of
     * them can run before attach.
     */
    private Context context;

    /**
     * getPackageInfo throws NameNotFoundException for a package not on the device, which is mapped
     * to false; any lookup that returns normally counts as installed.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm;
        try {
            Log.d("FragmentUsage", "isAppInstalled: " + packageName);
            pm = context.getPackageManager();
            pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException exc) {
            return false;
        }
        return true;
    }


    // Fills the list with the sample usage data bundled as a raw resource
    private void loadUsageData(RecyclerView recyclerView) {
        InputStream inputStream = getResources().openRawResource(R.raw.example_pack);
        // The whole resource is read into one string before parsing.
        String jsonText = readStream(inputStream);


        try {

            PackageManager packageManager = context.getPackageManager();

            // A missing key or wrong type anywhere in this block throws JSONException, caught at
            // the end, and the list is then left without an adapter.
            JSONObject json = new JSONObject(jsonText);
            String carrier = json.getString("carrier");
            // The value is discarded, but a missing packid key still throws.
            json.getInt("packid");
            // The quota is the JSON amount multiplied by the MB factor of DataUnit; for example,
            // an amount of 500 gives 500 times that factor.
            long quotaBytes = DataUnit.MB.getFactor() * json.getInt("amount");
            json.getInt("days");
            // Only the first entry of freepackages is read; its packages array lists the free
            // apps.
            JSONArray freepackages_array = json.getJSONArray("freepackages").getJSONObject(0).getJSONArray("packages");
            JSONArray usage_array = json.getJSONArray("usage");

            PlanController planController = new PlanController(context);

            DataUsageGroup freeAppsGroup = new DataUsageGroup();
            ArrayList<DataUsageGroup> dataGroups = new ArrayList<>();
            ArrayList<AppDataUsage> freeApps = new ArrayList<>();
            ArrayList<AppDataUsage> appUsages = new ArrayList<>();

            // Marks the free-app group as unlimited, so its apps are not counted against the
            // quota.
            freeAppsGroup.setUnlimitedData(true);

            for (int i = 0; i < freepackages_array.length(); ++i) {
                AppDataUsage data = new AppDataUsage();
                JSONObject freepack = freepackages_array.getJSONObject(i);

                String pack = freepack.getString("package");
                long rawtotal = freepack.getLong("rawtotal");
                // Packages not installed on this device are skipped completely and do not appear
                // in the list.
                if (isAppInstalled(pack)) {

                    String applicationName;
                    try {
                        // If the label lookup fails, the package name itself is shown instead.
                        applicationName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(pack, 0))
                                .toString();
                    } catch (final PackageManager.NameNotFoundException e) {
                        applicationName = pack;
                    }


                    data.setAppName(applicationName);

                    Drawable icon;
                    try {
                        icon = packageManager.getApplicationIcon(pack);
                        data.setIcon(icon);
                    } catch (PackageManager.NameNotFoundException exc) {
                        // If the icon lookup fails, the bundled default Android icon is used
                        // instead.
                        icon = ContextCompat.getDrawable(context, R.drawable.ic_default_android);
                        data.setIcon(icon);
                    }

                    fillUsageBreakdown(rawtotal, data);

                    freeApps.add(data);
                }

            }
            freeAppsGroup.setFreeAppsList(freeApps);
            // The free-app group is the only entry in dataGroups.
            dataGroups.add(freeAppsGroup);

            long totalUsage = 0;

            for (int i = 0; i < usage_array.length(); ++i) {
                AppDataUsage data = new AppDataUsage();
                JSONObject usage_data = usage_array.getJSONObject(i);
                String pack = usage_data.getString("package");

                long rawtotal = usage_data.getLong("rawtotal");
                if (isAppInstalled(pack)) {


                    String applicationName;
                    try {
                        applicationName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(pack, 0))
                                .toString();
                    } catch (final PackageManager.NameNotFoundException e) {
                        applicationName = pack;
                    }

                    data.setAppName(applicationName);

                    Drawable icon;
                    try {
                        icon = packageManager.getApplicationIcon(pack);
                        data.setIcon(icon);
                    } catch (PackageManager.NameNotFoundException exc) {
                        icon = ContextCompat.getDrawable(context, R.drawable.ic_default_android);
                        data.setIcon(icon);
                    }

                    fillUsageBreakdown(rawtotal, data);
                    // Only apps from the usage array add to totalUsage; free apps are shown but
                    // never counted.
                    totalUsage += rawtotal;
                    appUsages.add(data);
                }
            }

            // The int argument is the truncated percentage. A usage_per of 72.9 passes 72 as the
            // int and 72.9 as the double.
            double usage_per = planController.usagePercent(totalUsage, quotaBytes);
            DataUsageSummary dataUsageSummary = new DataUsageSummary(
                    false,
                    false,
                    (int) usage_per,
                    usage_per,
                    totalUsage,
                    quotaBytes,
                    carrier
            );

            recyclerView.setAdapter(new UsageAdapter(context, dataUsageSummary, dataGroups, appUsages));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Splits the total into 86% download and the rest as upload
    private void fillUsageBreakdown(long rawtotal, AppDataUsage data) {
        // Multiplying before dividing lets integer truncation fall on the download share, and
        // upload takes the remainder, so the two always add up to rawtotal. For rawtotal 1000 this
        // gives 860 down and 140 up; for rawtotal 7 it gives 6 and 1.
        long download_usage = rawtotal * 86 / 100;
        long upload_usage = rawtotal - download_usage;
        data.setDownloadDataUsage(download_usage);
        data.setUploadDataUsage(upload_usage);
        data.setTotalDataUsage(rawtotal);
    }

    /**
     * Reads in 1024-byte chunks until read returns -1, writing exactly the number of bytes each
     * call returned. If reading throws, the bytes collected before the failure are returned.
     */
    public String readStream(InputStream is) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int i;
        try {
            i = is.read(buffer);
            while (i != -1) {
                out.write(buffer, 0, i);
                i = is.read(buffer);
            }
            out.close();
            is.close();
        } catch (IOException e) {

        }

        // Bytes are decoded with the platform default charset.
        return out.toString();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast throws ClassCastException if the host doesn't implement RechargeChoiceCallback.
        callback = (RechargeChoiceCallback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_usage_no_configured, container, false);


        RecyclerView recyclerView = root.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Draws the divider drawable between rows.
        recyclerView.addItemDecoration(new DividerDecoration(context, R.drawable.divider_left_margin));

        MaterialButton config_button = root.findViewById(R.id.usage_config_button);
        config_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The config button hands control back to the host through onChooseRecharge.
                callback.onChooseRecharge();
            }
        });
        // The JSON is parsed and the adapter set synchronously while the view is created, so the
        // list is filled before onCreateView returns.
        loadUsageData(recyclerView);

        return root;
    }

}
