/*
 * Lists the apps of one data-usage group as rows of name and formatted total usage, filling in a
 * missing name from the PackageManager. The list is kept by reference, and the usage adapters pass
 * the same list object to GroupIconAdapter.
 */
package draletro.recarga.freepacks;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import draletro.recarga.R;
import draletro.recarga.model.usage.AppDataUsage;

public class GroupAppAdapter extends RecyclerView.Adapter <GroupAppAdapter.AppViewHolder> {
    private ArrayList<AppDataUsage> apps;
    private Context context;
    public GroupAppAdapter(Context context, ArrayList<AppDataUsage> apps) {
        this.apps = apps;
        this.context = context;
    }

    class AppViewHolder extends RecyclerView.ViewHolder {
        TextView name, total;

        public AppViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.group_app_name);
            total = v.findViewById(R.id.group_app_usage);
        }
    }

    @Override
    public void onBindViewHolder(GroupAppAdapter.AppViewHolder holder, int position) {
        String appName = apps.get(holder.getBindingAdapterPosition()).getAppName();
        String packageName = apps.get(holder.getBindingAdapterPosition()).getPackageName();

        // Resolves the name in three steps: the stored name if non-empty, else the installed
        // application's label, else the raw package name when that package is not installed.
        if (appName == null || appName.isEmpty()) {
            try {
                appName = context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0)).toString();
            } catch (PackageManager.NameNotFoundException e) {
                appName = packageName;
                e.printStackTrace();
            }
        }

        holder.name.setText(appName);
        // Shows the model's preformatted string as is; no formatting happens here.
        holder.total.setText(apps.get(holder.getBindingAdapterPosition()).getTotalDataUsageFormatted());
    }

    @Override
    public GroupAppAdapter.AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_app, parent, false);
        return new AppViewHolder(rowItem);
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }
}
