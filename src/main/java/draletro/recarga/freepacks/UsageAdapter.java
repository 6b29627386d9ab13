/*
 * Renders a usage screen with three row kinds: a summary header with an animated progress bar, one
 * row per DataUsageGroup, then one row per AppDataUsage. getItemViewType maps a position to a
 * kind, and onCreateViewHolder inflates the matching layout for it. onBindViewHolder chooses the
 * binding by holder class and converts the adapter position into an index into groups or apps.
 * Group rows attach a nested icon grid and app list built over the group's free-apps list, and the
 * header's days-left line is filled from a string resource.
 */
package draletro.recarga.freepacks;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import draletro.recarga.R;
import draletro.recarga.model.usage.AppDataUsage;
import draletro.recarga.model.usage.DataUsageGroup;
import draletro.recarga.model.usage.DataUsageSummary;

/**
 * The common ViewHolder base lets this adapter hand out summary, group and app holders.
 */
public class UsageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<AppDataUsage> apps;
    private ArrayList<DataUsageGroup> groups;
    private Context context;
    /**
     * Supplies the carrier name, percentage, used and remaining texts and the progress value for
     * the header.
     */
    private DataUsageSummary summary;
    private DecimalFormat format;

    public UsageAdapter(Context context, DataUsageSummary summary, ArrayList<DataUsageGroup> groups, ArrayList<AppDataUsage> apps) {
        this.context = context;
        this.groups = groups;
        this.summary = summary;
        this.apps = apps;
        this.format = new DecimalFormat();
        this.format.setMaximumFractionDigits(2);
    }

    /**
     * Names mirror the item_main_progress ids, except carrier, bound to top_top.
     */
    class SummaryViewHolder extends RecyclerView.ViewHolder {
        TextView billDate, carrier, topBottom, centerTop, centerBottom, bottomTop, bottomBottom;
        ProgressBar progressBar;
        public SummaryViewHolder(View v) {
            super(v);
            billDate = v.findViewById(R.id.bill_date);
            progressBar = v.findViewById(R.id.progress_bar);
            carrier = v.findViewById(R.id.top_top);
            topBottom = v.findViewById(R.id.top_bottom);
            centerTop = v.findViewById(R.id.center_top);
            centerBottom = v.findViewById(R.id.center_bottom);
            bottomTop = v.findViewById(R.id.bottom_top);
            bottomBottom = v.findViewById(R.id.bottom_bottom);
        }
    }

    /**
     * Carries two nested RecyclerViews, one for the icon grid and one for the app list, beside the
     * group's limit and usage texts.
     */
    class GroupViewHolder extends RecyclerView.ViewHolder {
        RecyclerView icons;
        RecyclerView apps;
        TextView limit;
        TextView usage;
        TextView totalUsage;

        public GroupViewHolder(View v) {
            super(v);
            icons = v.findViewById(R.id.recyclerview_icons);
            apps = v.findViewById(R.id.recyclerview_apps);
            limit = v.findViewById(R.id.textview_limit);
            usage = v.findViewById(R.id.textview_usage);
            totalUsage = v.findViewById(R.id.textview_total_usage);
        }
    }

    class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        TextView total;
        TextView up;
        TextView down;
        public AppViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.item_icon);
            name = v.findViewById(R.id.item_app_name);
            total = v.findViewById(R.id.item_data_usage);
            up = v.findViewById(R.id.item_data_usage_up);
            down = v.findViewById(R.id.item_data_usage_dn);
        }
    }

    /**
     * Once apps is non-empty the count is 1 + groups + apps, e.g. 1 group and 4 apps give 6; an
     * empty apps list leaves only the header, hiding groups as well.
     */
    @Override
    public int getItemCount() {
        if (apps.size() > 0){
            return 1 + groups.size() + apps.size();
        } else {
            return 1;
        }
    }

    /**
     * Animates the progress property from 0 to target over 1500 ms with deceleration; since each
     * summary bind starts from 0, rebinding the header replays it.
     */
    private void animateProgress(ProgressBar progressBar, int target) {
        ObjectAnimator progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, target);
        progressAnimator.setDuration(1500);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();
    }

    // 0: summary header, 2: group rows, 1: app rows
    @Override
    public int getItemViewType(int position) {
        // With 1 group, position 1 is the group row and positions 2 onward are app rows.
        if (position == 0){
            return 0;
        } else if (position <= groups.size()) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Branching on holder class stays in step with getItemViewType since each holder is built
        // from that type.
        if (holder instanceof SummaryViewHolder) {
            SummaryViewHolder summaryHolder = (SummaryViewHolder) holder;
            // The prepaid_title_days_left template is formatted in the device's default locale
            // with the value 7.
            summaryHolder.billDate.setText(String.format(Locale.getDefault(), context.getString(R.string.prepaid_title_days_left), 7));
            summaryHolder.carrier.setText(summary.getCarrierName());
            summaryHolder.topBottom.setText(summary.getPercentageFormatted());
            summaryHolder.centerTop.setText(summary.getTotalDataUsageFormatted());
            summaryHolder.centerBottom.setText(R.string.used);
            summaryHolder.bottomTop.setText(summary.getRemainingDataFormatted());
            summaryHolder.bottomBottom.setText(R.string.remaining);
            animateProgress(summaryHolder.progressBar, summary.getProgress());
        } else if (holder instanceof GroupViewHolder) {
            // Position minus one drops the header, so position 1 reads groups index 0.
            DataUsageGroup group = groups.get(position - 1);
            // Both nested adapters share one list object; fresh adapters and layout managers are
            // built whenever a group row is bound.
            GroupIconAdapter groupIconAdapter = new GroupIconAdapter(context, group.getFreeAppsList());
            GroupAppAdapter groupAppAdapter = new GroupAppAdapter(context, group.getFreeAppsList());
            GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
            // A span count of 2 plus the four-icon cap in GroupIconAdapter yields at most a 2x2
            // grid.
            groupViewHolder.icons.setLayoutManager(new GridLayoutManager(context, 2));
            groupViewHolder.icons.setHasFixedSize(true);
            groupViewHolder.icons.setAdapter(groupIconAdapter);
            groupViewHolder.apps.setLayoutManager(new LinearLayoutManager(context));
            groupViewHolder.apps.setHasFixedSize(true);
            groupViewHolder.apps.setAdapter(groupAppAdapter);
            groupViewHolder.limit.setText(group.getDataLimitFormatted(context));
            groupViewHolder.usage.setText(group.getGroupUsageFormatted());
            groupViewHolder.totalUsage.setText(group.getTotalGroupUsageFormatted());
        } else {
            // Removes the header and all group rows: with 1 group, position 2 is apps index 0 and
            // position 5 is index 3.
            int pos = position - groups.size() - 1;
            AppDataUsage app = apps.get(pos);
            AppViewHolder appViewHolder = (AppViewHolder) holder;
            // Takes the stored drawable without a package lookup, so a null icon shows nothing.
            appViewHolder.icon.setImageDrawable(apps.get(pos).getIcon());
            appViewHolder.name.setText(apps.get(pos).getAppName());
            appViewHolder.total.setText(app.getTotalDataUsageFormatted());
            appViewHolder.up.setText(app.getUpDataUsageFormatted());
            appViewHolder.down.setText(app.getDownDataUsageFormatted());
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View rowItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_usage_list_app, parent, false);
            return new AppViewHolder(rowItem);
        } else if (viewType == 2){
            View rowItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_usage_list_group, parent, false);
            return new GroupViewHolder(rowItem);
        } else {
            View rowItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main_progress, parent, false);
            return new SummaryViewHolder(rowItem);
        }
    }
}
