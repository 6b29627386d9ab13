/*
 * Shows the purchasable packs of one category, chosen by type at construction. onCreateViewHolder
 * picks a layout and holder class from type, and onBindViewHolder casts the holder back to that
 * same class, so every row of one adapter shares one layout. Types 1 to 4 fill a nested
 * RecyclerView with a FreePackAdapter for the pack's free packages, while type 5 is a simpler row
 * with a separate price view. In each bound type the pay button calls
 * PaymentCallback.onPackSelected with the pack id, the type, the days and the price.
 */
package draletro.recarga.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import draletro.recarga.R;
import draletro.recarga.freepacks.FreePackAdapter;
import draletro.recarga.callback.PaymentCallback;
import draletro.recarga.model.usage.PlanInfo;
import draletro.recarga.support.DebugChecker;

public class PackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Held by reference as passed in; getItemCount reads its current size.
     */
    private ArrayList<PlanInfo> packs;
    /**
     * Read by both onCreateViewHolder and onBindViewHolder; the casts while binding hold only if
     * the holder was created for this same type, so it must not change once rows exist.
     */
    private int type;
    private PaymentCallback listener;

    public PackAdapter(Context context, int carrier,int type, ArrayList<PlanInfo> packs,PaymentCallback listener){
        this.context = context;
        this.type = type;
        this.packs = packs;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return packs.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {


         // Type 1 rows use the pack layout with PackViewHolder.
         if(type == 1) {
            final PlanInfo item = packs.get(position);
            final PackViewHolder packholder = (PackViewHolder) holder;

             packholder.name.setText(item.getName());
             packholder.internetLimit.setText(item.getInternetLimit());
             // A new FreePackAdapter is set on every bind, replacing whatever a recycled row
             // showed before.
             FreePackAdapter freePackAdapter = new FreePackAdapter(context,item.getFreePackages());
             packholder.freePackages.setAdapter(freePackAdapter);
             // Days go into the label as-is, e.g. 30 gives "Vigencia: 30 días".
             packholder.validity.setText("Vigencia: "+item.getDays()+ " días");

             // The price is prefixed with "$" on the button itself.
             packholder.payButton.setText("$"+item.getPrice());
             packholder.payButton.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {

                     // The adapter's type goes back with the selection so the callback knows the
                     // pack category.
                     listener.onPackSelected(item.getPack_id(),type,item.getDays(),item.getPrice());
                 }
             });

        } else if (type == 3) {
            // Type 3 inflates the same layout as type 1 but is bound through ListPackViewHolder.
            final PlanInfo item = packs.get(position);
            final ListPackViewHolder listholder = (ListPackViewHolder) holder;

            listholder.name.setText(item.getName());
            listholder.internetLimit.setText(item.getInternetLimit());
            FreePackAdapter freePackAdapter = new FreePackAdapter(context,item.getFreePackages());
            listholder.freePackages.setAdapter(freePackAdapter);
            listholder.validity.setText("Vigencia: "+item.getDays()+ " días");

            listholder.payButton.setText("$"+item.getPrice());
            listholder.payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    listener.onPackSelected(item.getPack_id(),type,item.getDays(),item.getPrice());
                }
            });

        } else if (type == 2) {
             // Type 2 uses the internet layout.
             final PlanInfo item = packs.get(position);
             final InternetViewHolder internetholder = (InternetViewHolder) holder;

             internetholder.name.setText(item.getName());
             internetholder.internetLimit.setText(item.getInternetLimit());
             FreePackAdapter freePackAdapter = new FreePackAdapter(context,item.getFreePackages());
             internetholder.freePackages.setAdapter(freePackAdapter);
             internetholder.validity.setText("Vigencia: "+item.getDays()+ " días");

             internetholder.payButton.setText("$"+item.getPrice());
             internetholder.payButton.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {

                     listener.onPackSelected(item.getPack_id(),type,item.getDays(),item.getPrice());
                 }
             });

        } else if(type == 4){
             // Type 4 (video layout) has no internet limit to set.
             final PlanInfo item = packs.get(position);
             final VideoPackViewHolder videoholder = (VideoPackViewHolder) holder;

             videoholder.name.setText(item.getName());
             FreePackAdapter freePackAdapter = new FreePackAdapter(context,item.getFreePackages());
             videoholder.freePackages.setAdapter(freePackAdapter);
             videoholder.validity.setText("Vigencia: "+item.getDays()+ " días");

             videoholder.payButton.setText("$"+item.getPrice());
             videoholder.payButton.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     listener.onPackSelected(item.getPack_id(),type,item.getDays(),item.getPrice());

                 }
             });
        }else if(type == 5){
         // Type 5 has no nested list and shows the price in its own text view.
         final PlanInfo item = packs.get(position);
         final TaeViewHolder taeholder = (TaeViewHolder) holder;

            // Only debuggable builds show "packId-tipo_id"; release builds leave the layout's own
            // text.
            if(DebugChecker.isDebuggable(context)){
                taeholder.packId.setText(item.getPack_id()+"-"+ item.getTipo_id());
            }

         taeholder.name.setText(item.getName());
         taeholder.price.setText("$ "+item.getPrice());
         int days = item.getDays();
         // A days value of -1 means the pack never expires and is shown as "Vigencia: NUNCA".
         if(days == -1){
             taeholder.validity.setText("Vigencia: NUNCA");
         }else{
             taeholder.validity.setText("Vigencia: "+days+ " días");
         }

         // The button text is not set here, since the price appears in its own view.
         taeholder.payButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {

                 listener.onPackSelected(item.getPack_id(),type,item.getDays(),item.getPrice());

             }
         });
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // For types 1 to 4 the nested list gets its LinearLayoutManager once per created holder;
        // binding only swaps its adapter.
        if(type == 1){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_type_pack, parent, false);
            RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            return new PackViewHolder(view);

        }else if(type == 3){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_type_pack, parent, false);
            RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            return new ListPackViewHolder(view);

        }else if(type == 2){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_type_internet, parent, false);
            RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            return new InternetViewHolder(view);

        }else if (type == 4){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_type_video, parent, false);
            RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            return new VideoPackViewHolder(view);

        } else if(type == 5){
            // The type 5 layout has no nested list, so no layout manager is set.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_type_tae, parent, false);
            return new TaeViewHolder(view);
        }
        else{
            // Any other type inflates the pack layout with PackViewHolder, but onBindViewHolder
            // has no branch for it, so such rows keep the layout defaults and get no pay action.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_type_pack, parent, false);
            return new PackViewHolder(view);
        }
    }


    /**
     * Used for type 1 and for unlisted types; freePackages is the nested list that receives a
     * FreePackAdapter.
     */
    public static class PackViewHolder extends RecyclerView.ViewHolder{

        TextView name, internetLimit, validity;
        RecyclerView freePackages;
        Button payButton;

        public PackViewHolder(@NonNull View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.pack_name);
            internetLimit = itemView.findViewById(R.id.limit_internet);
            freePackages = itemView.findViewById(R.id.recyclerview);
            validity = itemView.findViewById(R.id.vigencia);
            payButton = itemView.findViewById(R.id.button_pay);
        }
    }

    /**
     * Same fields as PackViewHolder, looked up in the internet layout for type 2.
     */
    public static class InternetViewHolder extends RecyclerView.ViewHolder{

        TextView name, internetLimit, validity;
        RecyclerView freePackages;
        Button payButton;

        public InternetViewHolder(@NonNull View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.pack_name);
            internetLimit = itemView.findViewById(R.id.limit_internet);
            freePackages = itemView.findViewById(R.id.recyclerview);
            validity = itemView.findViewById(R.id.vigencia);
            payButton = itemView.findViewById(R.id.button_pay);
        }
    }
    /**
     * Video rows for type 4 have no internet limit view.
     */
    public static class VideoPackViewHolder extends RecyclerView.ViewHolder{

        TextView name, validity;
        RecyclerView freePackages;
        Button payButton;

        public VideoPackViewHolder(@NonNull View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.pack_name);
            freePackages = itemView.findViewById(R.id.recyclerview);
            validity = itemView.findViewById(R.id.vigencia);
            payButton = itemView.findViewById(R.id.button_pay);
        }
    }

    /**
     * Same fields as PackViewHolder; used for type 3 on the same layout.
     */
    public static class ListPackViewHolder extends RecyclerView.ViewHolder{

        TextView name, internetLimit, validity;
        RecyclerView freePackages;
        Button payButton;

        public ListPackViewHolder(@NonNull View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.pack_name);
            internetLimit = itemView.findViewById(R.id.limit_internet);
            freePackages = itemView.findViewById(R.id.recyclerview);
            validity = itemView.findViewById(R.id.vigencia);
            payButton = itemView.findViewById(R.id.button_pay);
        }
    }

    /**
     * Type 5 rows: packId is filled only in debuggable builds, and price has its own view instead
     * of the button text.
     */
    public static class TaeViewHolder extends RecyclerView.ViewHolder{
        TextView packId,name,price, validity;
        Button payButton;

        public TaeViewHolder(@NonNull View itemView){
            super(itemView);
            packId = itemView.findViewById(R.id.pack_id);
            name = itemView.findViewById(R.id.pack_name);
            price = itemView.findViewById(R.id.precio);
            validity = itemView.findViewById(R.id.vigencia);
            payButton = itemView.findViewById(R.id.button_pay);
        }
    }
}
