/*
 * Shows mobile data use for the current plan period, split between the plan's free-app groups and
 * all other apps. When the usage-stats permission is granted, LoadUsageTask runs populateAdapter
 * off the main thread. populateAdapter queries NetworkStatsManager for mobile traffic in the
 * period from PlanController, sums it per UID, sorts the UIDs by total use and resolves names and
 * icons. It then folds each app into its free group or adds it to appList, and onPostExecute
 * attaches the resulting adapter. Without the permission, showEmptyState attaches an empty
 * adapter; the same choice is made again on every pull-to-refresh.
 */
package draletro.recarga.ui.usage;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import draletro.recarga.R;
import draletro.recarga.freepacks.PlanUsageAdapter;
import draletro.recarga.controller.PlanController;
import draletro.recarga.model.usage.AppDataUsage;
import draletro.recarga.model.usage.DataUsageGroup;
import draletro.recarga.model.usage.DataUsageSummary;
import draletro.recarga.model.usage.PrepaidPlan;
import draletro.recarga.model.usage.UsageCounter;
import draletro.recarga.support.DividerDecoration;
import draletro.recarga.support.PermissionChecker;
import draletro.recarga.support.usage.UsageGroupBuilder;

public class UsageFragment extends Fragment {

    /**
     * Apps with mobile traffic that are in no free group, plus tethering; rebuilt on every load.
     */
    private ArrayList<AppDataUsage> appList;
    /**
     * Free-app groups of the current plan; apps that match one get their usage copied in by
     * updateAppInfo.
     */
    private ArrayList<DataUsageGroup> usageGroups;
    private RecyclerView recyclerView;
    /**
     * Read only by UsageComparator; while false, the tethering UID is ordered by usage like any
     * other UID.
     */
    private boolean includeTethering;
    private Context context;
    private PackageManager packageManager;
    private PlanUsageAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private View progressContainer;
    private PlanController planController;


    /**
     * This comparator sorts app data usage from most used to least used. When includeTethering
     * is set, tethering is placed first.
     */
    class UsageComparator implements Comparator<Integer> {
        /**
         * Every key the TreeMap compares must be in this map, since compare reads both values
         * without a null check.
         */
        Map<Integer, UsageCounter> usageMap;

        public UsageComparator(Map<Integer, UsageCounter> usage) { this.usageMap = usage; }

        /**
         * Never returns 0, so UIDs with equal totals still get separate entries, and a tie puts a
         * first. Example: totals of 500 for a and 300 for b give -1, so a comes before b. Because
         * equality is never reported, the resulting TreeMap can be iterated but not searched by
         * key.
         */
        public int compare(Integer a, Integer b) {
            if (includeTethering && (a == NetworkStats.Bucket.UID_TETHERING))
                return -1;
            else if (usageMap.get(a).getTotalUsage() >= usageMap.get(b).getTotalUsage())
                return -1;
            else
                return 1;
        }
    }
    /**
     * Copies the per-UID counters into a TreeMap ordered by UsageComparator, which reads its
     * totals from the same unsorted map.
     */
    private TreeMap<Integer, UsageCounter> createSortedMap(Map<Integer, UsageCounter> unsortedMap) {
        UsageComparator comparator = new UsageComparator(unsortedMap);
        TreeMap<Integer, UsageCounter> sortedTreeMap = new TreeMap<>(comparator);
        sortedTreeMap.putAll(unsortedMap);
        return sortedTreeMap;
    }
    /**
     * Searches the groups in order and copies appInfo into the first free app whose package name
     * matches. Returns false when no group lists the package, so the caller lists that app
     * separately.
     */
    private boolean updateAppInfo(String packageName, AppDataUsage appInfo) {
        for (DataUsageGroup group : usageGroups) {
            for (AppDataUsage app : group.getFreeAppsList()) {
                if (app.getPackageName().equals(packageName)) {
                    app.copyInfoValues(appInfo);
                    return true;
                }
            }
        }

        return false;
    }
    /**
     * Sum of getTotalGroupUsage over all groups, 0 when there are none; populateAdapter adds it
     * after subtracting sumGroupUsage.
     */
    private long sumTotalGroupUsage() {
        if (usageGroups.isEmpty()) {
            return 0L;
        }

        long totalUsage = 0L;

        for (DataUsageGroup group : usageGroups) {
            totalUsage += group.getTotalGroupUsage();
        }
        return totalUsage;
    }
    /**
     * Sum of getGroupUsage over all groups, 0 when there are none; populateAdapter subtracts it
     * from the device total.
     */
    private long sumGroupUsage() {
        if (usageGroups.isEmpty()) {
            return 0L;
        }

        long totalUsage = 0L;
        for (DataUsageGroup group : usageGroups) {
            totalUsage += group.getGroupUsage();
        }
        return totalUsage;
    }
    /**
     * Runs on the AsyncTask's background thread and leaves its result in the adapter field for
     * onPostExecute. NetworkStatsManager needs Android M, hence the target annotation.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void populateAdapter() {
        PrepaidPlan plan = planController.getCurrentPlan();
        packageManager = context.getPackageManager();
        appList = new ArrayList<>();
        usageGroups = new ArrayList<>();
        final NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);

        // The query window is the current plan period given by planController.
        long startTime = planController.getStartDate(plan);
        long endTime = planController.getEndDate(plan);
        DataUsageSummary dataUsageSummary;

        HashMap<Integer, UsageCounter> usage = new HashMap<>();

        Log.d("FragmentMainUsage", "populateAdapter: "+plan.getFreeApps());
        // Groups are built from the plan's free apps before the query, so the failure path below
        // still has them.
        usageGroups = UsageGroupBuilder.buildGroups(context,plan.getFreeApps());
        try {
            // Returns mobile traffic between startTime and endTime, in epoch milliseconds, as a
            // sequence of buckets in which one UID can appear several times.
            NetworkStats networkStats = networkStatsManager.querySummary(ConnectivityManager.TYPE_MOBILE, null, startTime, endTime);
            while (networkStats.hasNextBucket()) {
                //suma por app
                NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                networkStats.getNextBucket(bucket);
                int uid = bucket.getUid();
                // Keep app UIDs, the system (0) and tethering (-5)
                if ((uid >= Process.FIRST_APPLICATION_UID && uid <= Process.LAST_APPLICATION_UID) || uid == 0 || uid == NetworkStats.Bucket.UID_TETHERING) {
                    long upload = bucket.getTxBytes();
                    long download = bucket.getRxBytes();
                    long totalUsage = upload + download;
                    UsageCounter counter = new UsageCounter(totalUsage, download, upload);
                    // A UID can appear in several buckets, so its counter accumulates. Example:
                    // buckets of 100 and 50 bytes for one UID leave a counter with a total of 150.
                    if (usage.containsKey(uid)) {
                        UsageCounter existing = usage.get(uid);
                        existing.addUsage(totalUsage, download, upload);
                        usage.put(uid, existing);
                    } else {
                        usage.put(uid, counter);
                    }

                }
            }
            // Close cursor after use
            networkStats.close();
            // Obtain sorted map of traffic usage per app
            Map<Integer, UsageCounter> sorted = createSortedMap(usage);

            for (Map.Entry<Integer, UsageCounter> entry : sorted.entrySet()) {
                String appLabel = null;
                AppDataUsage appUsage = new AppDataUsage();
                int uid = entry.getKey();
                // For a UID shared by several packages, the name is a shared-user name followed by
                // a colon and the UID, which the split below strips.
                String appName = packageManager.getNameForUid(uid);
                // No name found for the UID
                if (appName == null) {
                    if (uid == 0) {
                        appLabel = "Android OS";
                        appName = "Android OS";

                    // -5 is the virtual UID that collects tethering traffic
                    } else if (uid == NetworkStats.Bucket.UID_TETHERING) {
                        long txUsage = entry.getValue().getTxUsage();
                        long rxUsage = entry.getValue().getRxUsage();
                        long totalUsage = entry.getValue().getTotalUsage();

                        appUsage.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_hotspot));
                        appUsage.setUid(uid);
                        appUsage.setAppName("Tethering & portable hotspot");
                        appUsage.setUploadDataUsage(txUsage);
                        appUsage.setDownloadDataUsage(rxUsage);
                        appUsage.setTotalDataUsage(totalUsage);
                        appList.add(appUsage);
                        // Tethering skips the name, icon and group lookups, so it always lands in
                        // appList.
                        continue;
                    } else {
                        // Setting appLabel here makes the label lookup below fall through to the
                        // default.
                        appName = appLabel = "Name not found";
                    }
                }
                long txUsage = entry.getValue().getTxUsage();
                long rxUsage = entry.getValue().getRxUsage();
                long totalUsage = entry.getValue().getTotalUsage();

                // The part before the first colon serves as the package name for the label, icon
                // and group lookups.
                String[] nameParts = appName.split(":");
                String appPackage = nameParts[0];
                if (appPackage.equalsIgnoreCase("com.google.uid.shared")) {
                    appLabel = "Google Play Services";
                }
                // The label comes from the installed app; if no installed package matches, the
                // package string itself is shown.
                if (appLabel == null) {
                    try {
                        appLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(appPackage, 0)).toString();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        appLabel = appPackage;
                    }
                }
                try {
                    appUsage.setIcon(packageManager.getApplicationIcon(appPackage));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    appUsage.setIcon(ContextCompat.getDrawable(context, R.drawable.ic_default_android));

                }

                appUsage.setUid(uid);
                appUsage.setAppName(appLabel);
                appUsage.setUploadDataUsage(txUsage);
                appUsage.setDownloadDataUsage(rxUsage);
                appUsage.setTotalDataUsage(totalUsage);

                // Apps of a free group update that group instead of being listed
                if (!updateAppInfo(appPackage,appUsage)) {
                    appList.add(appUsage);
                }
            }
            // Device-wide mobile total for the same window, independent of the per-UID buckets
            // above.
            NetworkStats.Bucket bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, null, startTime, endTime);
            long total = bucket.getRxBytes() + bucket.getTxBytes();

            // Example: a device total of 1000, a group usage of 200 and a total group usage of 50
            // give 1000 - 200 + 50 = 850.
            total = total - sumGroupUsage() + sumTotalGroupUsage();
            double usagePercent = planController.usagePercent(total, plan.getRaw_data_amount());

            // The int cast truncates the percentage, so 73.9 becomes 73; the unrounded value is
            // passed alongside it.
            dataUsageSummary = new DataUsageSummary(false, false, (int) usagePercent, usagePercent, total, plan.getRaw_data_amount(), plan.getCarrier());
            adapter = new PlanUsageAdapter(this.context, dataUsageSummary, usageGroups, appList,planController,false);

        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
            recyclerView.post(() -> Toast.makeText(context, R.string.query_summary_error, Toast.LENGTH_LONG).show());
            dataUsageSummary = new DataUsageSummary(false, false, 0, 0, 0, 0, plan.getCarrier());
            appList = new ArrayList<AppDataUsage>();
            adapter = new PlanUsageAdapter(this.context, dataUsageSummary, usageGroups, appList,planController,false);
        }



    }
    /**
     * Runs on the main thread and attaches an adapter with a zeroed summary and no groups or apps;
     * only this adapter gets true as its last argument.
     */
    private void showEmptyState() {
        DataUsageSummary dataUsageSummary = new DataUsageSummary(false,false,0,0,0,0,"null");
        appList = new ArrayList<>();
        usageGroups = new ArrayList<>();
        adapter = new PlanUsageAdapter(this.context, dataUsageSummary,usageGroups,appList,planController,true);
        progressContainer.setVisibility(View.GONE);

        recyclerView.setAdapter(adapter);
        swipeRefresh.setRefreshing(false);
    }
    /**
     * doInBackground always returns true and the result is ignored. onPostExecute then attaches
     * the adapter built in the background, stops the refresh spinner and hides the progress view.
     */
    private class LoadUsageTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            populateAdapter();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            recyclerView.setAdapter(adapter);
            swipeRefresh.setRefreshing(false);
            progressContainer.setVisibility(View.GONE);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is stored here and used as the context for everything created later,
        // starting with PlanController in onCreateView.
        context =getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Created before any load because both populateAdapter and showEmptyState use it.
        planController = new PlanController(context);
        view = inflater.inflate(R.layout.fragment_usage_configured, container, false);
        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The permission is checked again on each refresh, so granting it later takes
                // effect without recreating the fragment.
                if (PermissionChecker.hasUsageStatsPermission(context)){
                    new LoadUsageTask().execute();
                } else {
                    showEmptyState();
                }
            }
        });

        progressContainer = view.findViewById(R.id.progressbar_container);
        recyclerView = view.findViewById(R.id.main_recycler);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        DividerDecoration itemDecoration = new DividerDecoration(context, R.drawable.divider_left_margin);
        recyclerView.addItemDecoration(itemDecoration);


        // Runs after the views are looked up, because both paths use recyclerView, swipeRefresh
        // and progressContainer.
        if (PermissionChecker.hasUsageStatsPermission(context)){
            new LoadUsageTask().execute();
        } else {
            showEmptyState();
        }
        return view;
    }
}
