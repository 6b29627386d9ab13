/*
 * Lists past recharges, one row per Recharge, filling text views with its name, formatted creation
 * time, recharge id, phone, status and pack id. Each row's config button hands the recharge to
 * RechargeChoiceCallback.onRechargeChosen only when its status is "done" and DataPack says the
 * pack is not airtime; every other case shows an explanatory dialog.
 */
package draletro.recarga.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import draletro.recarga.R;
import draletro.recarga.callback.RechargeChoiceCallback;
import draletro.recarga.model.Recharge;
import draletro.recarga.support.packs.DataPack;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    private Context context;
    /**
     * Held by reference as passed in; the owner must notify the adapter after changing it.
     */
    private ArrayList<Recharge> items;
    private RechargeChoiceCallback listener;

    public HistoryAdapter(Context context, ArrayList<Recharge> items, RechargeChoiceCallback listener){
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * Turns epoch milliseconds into the device's default time zone and locale as two lines, date
     * then time; e.g. 0 in a UTC zone gives "1970-01-01\n00:00:00". A new formatter is built on
     * each call.
     */
    private String formatDate(long created){

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(created);
        Date date = cal.getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");

        return  dateFormat.format(date);
    }


    @NonNull
    @Override
    public HistoryAdapter.HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
        return new HistoryAdapter.HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryAdapter.HistoryViewHolder holder, int position) {
        Recharge item = items.get(position);

        holder.name.setText(item.getName());
        holder.date.setText(formatDate(item.getCreatedAsTimestamp()));
        // Ids and pack are shown as raw strings from the model.
        holder.recargaId.setText(item.getRecargaid());
        holder.phone.setText(item.getPhone());
        holder.status.setText(item.getStatus());
        holder.pack.setText(item.getPackid());

        holder.configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Status is compared case-insensitively, and && short-circuits, so the pack id is
                // only parsed and checked for airtime once the status is "done". The pack id
                // string is parsed as an int.
                if(item.getStatus().equalsIgnoreCase("done")
                && !DataPack.isAirtimePack(context,Integer.parseInt(item.getPackid()))){
                    // Passes the parsed pack id and the creation timestamp.
                    listener.onRechargeChosen(Integer.parseInt(item.getPackid()), item.getCreatedAsTimestamp());
                }else{
                    // Shown for any status other than "done" and for airtime packs.
                    new AlertDialog.Builder(context)
                            .setTitle("CONFIGURAR CONSUMO")
                            .setMessage("Solo se pueden configurar los paquetes que no sean tiempo aire y que su status sea \"done\"")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class HistoryViewHolder extends RecyclerView.ViewHolder{

        /**
         * View references are looked up once per holder so binding avoids repeated findViewById
         * calls.
         */
        TextView name, date, recargaId, phone, status, pack;
        Button configButton;

        public HistoryViewHolder(@NonNull View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.recarga_pack_name);
            recargaId = itemView.findViewById(R.id.recarga_id);
            phone = itemView.findViewById(R.id.phone);
            status = itemView.findViewById(R.id.recarga_status);
            pack = itemView.findViewById(R.id.recarga_pack);
            date = itemView.findViewById(R.id.recarga_date);
            configButton = itemView.findViewById(R.id.usage_history_config_btn);
        }
    }
}
