/*
 * Shows the user's saved payment cards plus one extra row at the end for adding a new card;
 * getItemCount returns cards.size() + 1 and onBindViewHolder treats position == cards.size() as
 * that row. Each card row's icon and tap action depend on its status: active cards are selectable,
 * cards whose status contains "validating" go to validation, and any other status leads to adding
 * a card. A long press on an active or validating card opens a popup menu whose item calls
 * removeCard, which POSTs the card id with the session token; a confirmed removal calls
 * refreshListener.onCardRemoved so the owner can reload the list, and failures go to showError and
 * ErrorReporter.
 */
package draletro.recarga.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import draletro.recarga.R;
import draletro.recarga.callback.CardListCallback;
import draletro.recarga.callback.PaymentCallback;
import draletro.recarga.model.Card;
import draletro.recarga.support.ErrorReporter;
import draletro.recarga.support.RequestQueueHolder;
import draletro.recarga.support.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.CardViewHolder> {

    private Context context;
    /**
     * Held by reference as passed in; changes to it only appear after the owner notifies the
     * adapter.
     */
    private ArrayList<Card> cards;
    /**
     * Receives taps: card selected, validating card selected, or add card requested.
     */
    private PaymentCallback cardListener;
    /**
     * Told when the server confirms a removal.
     */
    private CardListCallback refreshListener;
    private AlertDialog dialog;

    public CardsAdapter(Context context, ArrayList<Card> cards, PaymentCallback cardListener, CardListCallback refreshListener){
        this.context = context;
        this.cards = cards;
        this.cardListener = cardListener;
        this.refreshListener = refreshListener;
    }

    /**
     * Matching is exact and case-sensitive, so any value other than "VISA" or "MAST" (for example
     * "visa") gets the Amex icon.
     */
    private int getBankIcon(String bankName){
        if (bankName.equals("VISA")){
            return R.drawable.ic_visa;
        }else if (bankName.equals("MAST")){
            return R.drawable.ic_mastercard;
        }else{
            return R.drawable.ic_amex;
        }
    }


    @NonNull
    @Override
    public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_method, parent, false);
        return new CardViewHolder(view);
    }

    public static class CardViewHolder extends RecyclerView.ViewHolder{

        ImageView icon;
        TextView title;

        public CardViewHolder(@NonNull View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.iv_card_type);
            title = itemView.findViewById(R.id.tv_card_title);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull CardViewHolder holder, int position) {
        // The trailing add-card row; it has no backing Card, so cards.get(position) would be out
        // of range here.
        if (position == cards.size()){

            holder.icon.setImageResource(R.drawable.ic_card_add);
            holder.title.setText("Nueva Tarjeta");

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cardListener.onAddCardRequested();
                }
            });
            // A recycled row must not keep the long-press of the card it showed before.
            holder.itemView.setOnLongClickListener(null);
        }else if(cards.get(position).getStatus().equalsIgnoreCase("active")){

            // Active status is matched case-insensitively, so "ACTIVE" or "Active" also land here.
            Card card = cards.get(position);
            holder.icon.setImageResource(getBankIcon(card.getBankName()));
            holder.title.setText("Terminación " + card.getNumber());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes both the Card and its id to the payment callback.
                    cardListener.onCardSelected(card,card.getCardId());
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so the row's click listener does not
                    // also fire.
                    showCardMenu(holder.itemView, card.getCardId());
                    return true;
                }
            });


        }else if (cards.get(position).getStatus().contains("validating")){

            // Checked only after the active test; the match is a case-sensitive substring test, so
            // "card_validating" matches but "Validating" does not.
            Card card = cards.get(position);
            holder.icon.setImageResource(R.drawable.ic_credit_card_validating);
            holder.title.setText("Terminación " + card.getNumber());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The third argument is the string "0" for every validating card.
                    cardListener.onValidatingCardSelected(card.getNumber(),card.getCardId(),String.valueOf(0));
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showCardMenu(holder.itemView, card.getCardId());
                    return true;
                }
            });

        }else{

            // Every remaining status is shown as invalid.
            Card card = cards.get(position);
            holder.icon.setImageResource(R.drawable.ic_credit_card_invalid);
            holder.title.setText("Terminación " + card.getNumber());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping an invalid card starts adding a card instead of selecting it.
                    cardListener.onAddCardRequested();
                }
            });
            // A recycled row must not keep the removal long-press of the active or validating card
            // it showed before.
            holder.itemView.setOnLongClickListener(null);


        }

    }

    @Override
    public int getItemCount() {
        return cards.size()+1;
    }

    /**
     * Sends one removal request; the outcome is reported only through refreshListener or an error
     * dialog, never returned.
     */
    private void removeCard(String cardId){

        JSONObject params = new JSONObject();
        try {
            // If building the body fails, the error is only printed and the request is still sent.
            params.put("cardid",cardId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Read once here and captured by getHeaders below.
        String token =  SessionManager.getToken(context);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.topup.example/api/card/remove", params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing "success" or "data.removed" field throws JSONException,
                            // which is only printed, so the user sees no dialog in that case.
                            boolean success = response.getBoolean("success");
                            Log.d("CardsAdapter", "onResponse: "+response);
                            if (success){
                                if(!response.isNull("data")){
                                    // Only a true "removed" inside non-null "data" counts as
                                    // removed; false shows the removal error.
                                    boolean removed = response.getJSONObject("data").getBoolean("removed");
                                    if(removed){
                                        refreshListener.onCardRemoved();
                                    }else{
                                        showError("Ha ocurrido un error: No fue posible eliminar la tarjeta");
                                    }
                                }else{
                                    // Error codes separate the cases: 860 success with null data,
                                    // 861 success false, 881 a Volley transport or HTTP error.
                                    ErrorReporter.reportErrorCode("CardsAdapter",860);
                                    showError("Ha ocurrido un error de comunicación con el servidor: Null data request");
                                }
                            }else{
                                ErrorReporter.reportErrorCode("CardsAdapter",861);
                                showError("Ha ocurrido un error de comunicación con el servidor: Failure response");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Runs for Volley failures such as timeouts, no connection or non-2xx responses.
                showError("Ha ocurrido un error de comunicación con el servidor: Error request");
                ErrorReporter.reportVolleyError("CardsAdapter",error,881);
            }
        }) {

            // Request headers with the session token
            @Override
            public Map<String, String> getHeaders() {
                // Volley sends these headers with the POST; the bearer token authorizes the
                // removal.
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("Accept","application/json");
                headers.put("Content-Type","application/json");
                headers.put("Authorization",  "Bearer " + token);
                return headers;
            }
        };

        // Used as the initial timeout with one retry.
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,1,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);

        // Requests go through the shared queue held by RequestQueueHolder.
        RequestQueueHolder.getInstance(context).addToRequestQueue(request);
    }

    private void showCardMenu(View view,String cardId){

        // The popup is anchored to the long-pressed row.
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.card_delete,popup.getMenu());

        // The listener does not check which item was tapped, so any item in card_delete removes
        // the card.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                removeCard(cardId);
                return true;
            }
        });
        popup.show();
    }

    private void showError(String message){

        // Dismisses an earlier dialog before a new one is built.
        if (dialog != null) {
            dialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setNeutralButton("Entendido", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Here dialog is the clicked DialogInterface parameter, which hides the field of
                // the same name.
                dialog.dismiss();
            }
        });

        // show() builds and displays a new dialog on each call.
        builder.show();
    }
}
