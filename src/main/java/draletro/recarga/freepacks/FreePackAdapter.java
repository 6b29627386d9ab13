/*
 * Shows free-app pack groups as rows, each row holding its own horizontal list of app icons and a
 * text for the data limit. The outer adapter binds one FreePackageGroup per row. On each bind it
 * builds a new FreeAppAdapter over that group's packages and picks a one-row or two-row layout.
 * The inner adapter matches each package name against a fixed set and shows the bundled icon, or
 * no icon when nothing matches. Both adapters keep the arrays they were built with.
 */
package draletro.recarga.freepacks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import draletro.recarga.R;
import draletro.recarga.model.usage.FreePackageGroup;
import draletro.recarga.model.usage.PackageInfo;
import draletro.recarga.support.units.DataUnit;

public class FreePackAdapter extends RecyclerView.Adapter<FreePackAdapter.FreePackHolder> {
    /**
     * Used only to build the layout managers of the nested lists.
     */
    private Context context;

    @NonNull
    @Override
    public FreePackHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_type_freepack, parent, false);
        return new FreePackHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FreePackHolder holder, int position) {
        // set the data in items
        FreeAppAdapter freeAppAdapter = new FreeAppAdapter(packs[position].getPackages());
        // Groups with more than five apps are laid out in a two-row grid
        LinearLayoutManager manager;
        if(packs[position].getPackages().length > 5){
            // With horizontal orientation the span count sets rows, and items fill column by
            // column, so 8 apps give four columns of two.
            manager = new GridLayoutManager(context,2);
            manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        }else{
            manager = new LinearLayoutManager(context);
            manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        }
        // A new layout manager and inner adapter are set on every bind, so a recycled row never
        // keeps the previous group's apps or layout.
        holder.packList.setLayoutManager(manager);
        holder.packList.setAdapter(freeAppAdapter);
        int limit = packs[position].getLimit();
        // -1 stands for no limit. Any other value is taken as megabytes, so 500 is formatted from
        // 500 * DataUnit.MB.getFactor() bytes.
        if(limit == -1){
            holder.limitText.setText("Ilimitado");
        }else{
            holder.limitText.setText(DataUnit.format(limit * DataUnit.MB.getFactor()));
        }
    }

    /**
     * packs must be non-null: a null array given to the constructor throws here when the
     * RecyclerView asks for the count.
     */
    @Override
    public int getItemCount() {
        // number of pack groups shown in the recycler view
        return packs.length;
    }

    // View holder class where we will initialise all the views
    class FreePackHolder extends RecyclerView.ViewHolder {
        TextView limitText;
        RecyclerView packList;

        public FreePackHolder(View itemView) {
            super(itemView);
            limitText = itemView.findViewById(R.id.limit);
            packList = itemView.findViewById(R.id.recyclerview);

        }
    }

    /**
     * One group per row. Each group's packages fill that row's nested list.
     */
    private FreePackageGroup packs[];


    // Constructor
    public FreePackAdapter(Context context, FreePackageGroup pkgs[])
    {
        // The array reference is kept as passed. Later changes to it appear only on rows bound
        // afterwards, since no notify call is made here.
        this.packs = pkgs;
        this.context = context;
    }


    /**
     * A non-static inner class, so it can be created only through a FreePackAdapter instance, as
     * onBindViewHolder does.
     */
    class FreeAppAdapter extends RecyclerView.Adapter<FreeAppAdapter.FreeAppHolder>{
        private PackageInfo apps[];


        @NonNull
        @Override
        public FreeAppHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_type_freepack_app, parent, false);
            return new FreeAppHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull FreeAppHolder holder, int position) {
            // set the data in items
            int appRes =0;
            // Package names are compared exactly and case-sensitively, and the first match in the
            // chain sets the icon.
            if(apps[position].getPackageName().equals("com.facebook.katana")){
                appRes = R.drawable.ic_facebook;
            }
            else if(apps[position].getPackageName().equals("com.facebook.lite")){
                appRes = R.drawable.ic_facebook_lite;
            }
            else if(apps[position].getPackageName().equals("com.twitter.android")){
                appRes = R.drawable.ic_twitter;
            }
            else if(apps[position].getPackageName().equals("com.facebook.orca")){
                appRes = R.drawable.ic_messenger_lite;
            }
            else if(apps[position].getPackageName().equals("com.facebook.mlite")){
                appRes = R.drawable.ic_messenger;
            }
            else if(apps[position].getPackageName().equals("com.instagram.android")){
                appRes = R.drawable.ic_instagram;
            }
            else if(apps[position].getPackageName().equals("com.snapchat.android")){
                appRes = R.drawable.ic_snapchat;
            }
            else if(apps[position].getPackageName().equals("com.whatsapp")){
                appRes = R.drawable.ic_whatsapp;
            }
            else if(apps[position].getPackageName().equals("com.google.android.youtube")){
                appRes = R.drawable.ic_youtube;
            }
            else if(apps[position].getPackageName().equals("com.netflix.mediaclient")){
                appRes = R.drawable.ic_netflix;
            }
            else if(apps[position].getPackageName().equals("com.zhiliaoapp.musically")){
                appRes = R.drawable.ic_tiktok;
            }
            else if(apps[position].getPackageName().equals("com.zhiliaoapp.musically.go")){
                appRes = R.drawable.ic_tiktok_lite;
            }
            else if(apps[position].getPackageName().equals("com.hbo.broadband")){
                appRes = R.drawable.ic_hbo;
            }
            else if(apps[position].getPackageName().equals("com.amazon.avod.thirdpartyclient")){
                appRes = R.drawable.ic_amazon;
            }

            // 0 means no package name matched. The holder's image is then cleared, so a recycled
            // row does not keep the icon of the app it showed before.
            if(appRes!= 0)
                holder.icon.setImageResource(appRes);
            else
                holder.icon.setImageDrawable(null);
        }

        @Override
        public int getItemCount() {
            // number of app icons shown in the recycler view
            return apps.length;
        }

        // View holder class where we will initialise all the views
        class FreeAppHolder extends RecyclerView.ViewHolder {
            ImageView icon;

            public FreeAppHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.iv_app);

            }
        }


        // Constructor
        public FreeAppAdapter(PackageInfo apps[])
        {
            // Keeps the group's array reference. As with the outer adapter, a null array fails
            // once the count is asked for.
            this.apps = apps;
        }
    }


}
