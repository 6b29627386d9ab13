/*
 * Carrier picker with a header at position 0 followed by one tile per entry in logoIds. logoIds
 * and colorIds are parallel arrays read at position - 1 to style each tile, and a tap reports the
 * carrier's display name and numeric id through CarrierCallback.onCarrierSelected.
 */
package draletro.recarga.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import draletro.recarga.R;
import draletro.recarga.callback.CarrierCallback;

public class CarrierAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private CarrierCallback listener;

    /**
     * Parallel to colorIds: both must keep the same length and order, since getItemCount uses this
     * length and onBindViewHolder indexes both arrays with the same value.
     */
    private int[] logoIds = new int[]{
            R.drawable.ic_logo_telcel,
            R.drawable.logo_movistar,
            R.drawable.logo_att,
            R.drawable.logo_virgin_mobile,
            R.drawable.logo_unefon,
            R.drawable.logo_tuenti,
            R.drawable.logo_cierto,
            R.drawable.logo_alo
    };

    private int[] colorIds = new int[]{
            R.color.telcel,
            R.color.movistar,
            R.color.att,
            R.color.virgin,
            R.color.unefon,
            R.color.tuenti,
            R.color.cierto,
            R.color.alo
    };

    public CarrierAdapter(Context context, CarrierCallback listener){
        this.context = context;
        this.listener = listener;
    }


    public static class HeaderViewHolder extends RecyclerView.ViewHolder{
        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public static class CarrierViewHolder extends RecyclerView.ViewHolder{

        ImageView logo;
        CardView card;

        public CarrierViewHolder(@NonNull View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.cardview);
            logo = itemView.findViewById(R.id.carrier);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 1 is a carrier tile; any other value gets the header layout.
        if(viewType == 1){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_carrier, parent, false);
            return new CarrierViewHolder(view);

        }else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_carrier_header,parent, false);
            return new HeaderViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first position is the header.
        if(position ==0){return 0;}
        else{return 1;}
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Header holders need nothing bound, so only tiles are handled.
        if(holder instanceof CarrierViewHolder){

            // Shifts past the header, e.g. position 1 gives index 0, the first logo and color.
            int carrierIndex = position-1;
            CarrierViewHolder carrierholder = (CarrierViewHolder) holder;
            carrierholder.card.setCardBackgroundColor(ContextCompat.getColor(context,colorIds[carrierIndex]));
            carrierholder.logo.setImageResource(logoIds[carrierIndex]);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The ids do not follow array order: index 3 (Virgin Mobile) sends 7 and index
                    // 4 (Unefon) sends 6, and ids 4 and 5 are never sent. An index above 7 reports
                    // nothing.
                    if(carrierIndex == 0){
                        listener.onCarrierSelected("TELCEL",1);
                    }else if(carrierIndex == 1){
                        listener.onCarrierSelected("MOVISTAR",2);
                    }else if(carrierIndex == 2){
                        listener.onCarrierSelected("AT&T",3);
                    }else if(carrierIndex == 4){
                        listener.onCarrierSelected("Unefon",6);

                    }else if(carrierIndex == 3){
                        listener.onCarrierSelected("Virgin Mobile",7);
                    }else if (carrierIndex == 5){
                        listener.onCarrierSelected("Tuenti",8);
                    }else if (carrierIndex == 6){
                        listener.onCarrierSelected("Cierto",9);
                    }else if (carrierIndex == 7){
                        listener.onCarrierSelected("Alo",10);
                    }
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        // One header plus one tile per logo: 8 logos give 9 rows.
        return logoIds.length+1;
    }
}
