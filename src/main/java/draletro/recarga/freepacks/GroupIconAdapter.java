/*
 * Shows up to four app icons for one data-usage group, which the usage adapters lay out in a
 * two-column grid. Each icon comes from the model, else from the installed app, else from a
 * bundled default drawable.
 */
package draletro.recarga.freepacks;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import draletro.recarga.R;
import draletro.recarga.model.usage.AppDataUsage;

public class GroupIconAdapter extends RecyclerView.Adapter <GroupIconAdapter.IconViewHolder> {
    private ArrayList<AppDataUsage> apps;
    private Context context;
    public GroupIconAdapter(Context context, ArrayList<AppDataUsage> apps) {
        this.context = context;
        this.apps = apps;
    }

    class IconViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;

        public IconViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.group_icon);
        }
    }

    @Override
    public void onBindViewHolder(IconViewHolder holder, int position) {
        Drawable icon = apps.get(holder.getBindingAdapterPosition()).getIcon();
        // A null model icon is looked up by package name; if that package is not installed,
        // ic_default_android fills the cell.
        if (icon == null) {
            try {
                icon = context.getPackageManager().getApplicationIcon(apps.get(holder.getBindingAdapterPosition()).getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                icon = context.getDrawable(R.drawable.ic_default_android);
            }
        }
        holder.icon.setImageDrawable(icon);
    }

    @Override
    public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_icon, parent, false);
        return new IconViewHolder(rowItem);
    }

    @Override
    public int getItemCount() {
        // Caps the grid at four cells: a group of 7 apps shows the first 4, a group of 3 shows all
        // 3, while GroupAppAdapter still lists every app.
        return (apps.size() <= 4) ? apps.size() : 4;
    }
}
