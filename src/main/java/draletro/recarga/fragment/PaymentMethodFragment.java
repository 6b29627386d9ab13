/*
 * Shows the saved cards for the session token. Loading opens a non-cancelable dialog, sends a GET,
 * and builds a CardsAdapter for a two-column grid. onCreateView sets up the grid and starts a
 * load, and onCardRemoved, called by the adapter, repeats the same load. Each response and each
 * error path dismisses the dialog held in progressDialog. context comes from onAttach and must be
 * set before onCreateView.
 */
package draletro.recarga.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import draletro.recarga.R;
import draletro.recarga.adapter.CardsAdapter;
import draletro.recarga.callback.CardListCallback;
import draletro.recarga.callback.PaymentCallback;
import draletro.recarga.model.Card;
import draletro.recarga.support.ErrorReporter;
import draletro.recarga.support.RequestQueueHolder;
import draletro.recarga.support.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the saved cards in a two-column grid. It implements CardListCallback so the adapter can ask
 * for the whole list to be fetched again.
 */
public class PaymentMethodFragment extends Fragment implements CardListCallback {

    private Context context;
    /**
     * Each load overwrites this with its new dialog; a response dismisses whichever dialog the
     * field holds at that moment.
     */
    private Dialog progressDialog;

    private RecyclerView recyclerView;
    /**
     * Replaced on each load whose response has success true; other outcomes keep the previous
     * adapter.
     */
    private CardsAdapter adapter;

    /**
     * The framework recreates fragments through this no-argument constructor.
     */
    public PaymentMethodFragment() {}

    /**
     * The token is read once here and captured by getHeaders for this request only.
     */
    private void fetchCards(){
        String token = SessionManager.getToken(context);
        Request<JSONObject> cardsRequest =
                new JsonObjectRequest(Request.Method.GET,
                        "https://api.topup.example/api/card/list", null,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(final JSONObject response) {
                                Log.d("FragmentPaymentMethod", "onResponse: "+response);
                                try {
                                    // Only a response with success true replaces the adapter. A
                                    // false flag is logged and closes the loading dialog, and the
                                    // grid keeps whatever adapter it had before.
                                    if(response.getBoolean("success")){
                                        // A null data field and an empty array give the same
                                        // result: an adapter with an empty list.
                                        if(!response.isNull("data")){
                                            JSONArray array = response.getJSONArray("data");
                                            if(array.length()>0){
                                                ArrayList<Card> cardArrayList = new ArrayList<>();
                                                for (int i = 0; i < array.length(); i++) {
                                                    // Each item must have cardid, status and number, or
                                                    // a JSONException drops the whole list; "type" is
                                                    // optional, and without it the bank name stays
                                                    // unset.
                                                    JSONObject jsonObject = array.getJSONObject(i);
                                                    Card card = new Card();
                                                    card.setCardId(jsonObject.getString("cardid"));
                                                    card.setStatus(jsonObject.getString("status"));
                                                    card.setNumber(jsonObject.getString("number"));
                                                    if(jsonObject.has("type")){
                                                        card.setBankName(jsonObject.getString("type"));
                                                    }
                                                    cardArrayList.add(card);
                                                }
                                                // The host activity is cast to PaymentCallback, so a
                                                // host that does not implement it throws
                                                // ClassCastException here. This fragment is passed
                                                // as the CardListCallback, which lets the adapter
                                                // trigger a reload.
                                                adapter = new CardsAdapter(context,
                                                        cardArrayList, (PaymentCallback) getActivity(), PaymentMethodFragment.this);
                                                recyclerView.setAdapter(adapter);
                                                progressDialog.dismiss();
                                            }else{
                                                Log.d("FragmentPaymentMethod", "onResponse: CARD LIST EMPTY");
                                                adapter = new CardsAdapter(context,
                                                        new ArrayList<Card>(), (PaymentCallback) getActivity(), PaymentMethodFragment.this);
                                                recyclerView.setAdapter(adapter);
                                                progressDialog.dismiss();
                                            }
                                        }else{
                                            Log.d("FragmentPaymentMethod", "onResponse: CARD LIST EMPTY");
                                            adapter = new CardsAdapter(context,
                                                    new ArrayList<Card>(), (PaymentCallback) getActivity(), PaymentMethodFragment.this);
                                            recyclerView.setAdapter(adapter);
                                            progressDialog.dismiss();
                                        }
                                    }else {
                                        Log.d("FragmentPaymentMethod", "onResponse: SUCCESS FALSE");
                                        progressDialog.dismiss();
                                    }
                                } catch (JSONException e) {
                                    // A malformed item discards the cards parsed so far; the
                                    // dialog closes and the previous adapter stays.
                                    e.printStackTrace();
                                    progressDialog.dismiss();
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors are passed to ErrorReporter with code 881; the
                        // grid is left unchanged.
                        ErrorReporter.reportVolleyError("FragmentPaymentMethod", error, 881);
                        progressDialog.dismiss();
                    }
                })
                {
                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Accept", "application/json");
                        headers.put("Content-Type", "application/json");
                        headers.put("Authorization", "Bearer "+token);
                        return headers;
                    }
                };

        // Adding request to request queue
        cardsRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestQueueHolder.getInstance(context).addToRequestQueue(cardsRequest);
    }

    /**
     * The dialog is shown before the request is queued, so progressDialog is already set when any
     * response tries to dismiss it.
     */
    private void loadPaymentMethods(){
        showLoadingDialog();
        fetchCards();
    }

    private void showLoadingDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Obteniendo métodos de pago...");
        builder.setCancelable(false);
        // builder.show() returns the created dialog, which is the handle the response handlers
        // dismiss.
        progressDialog = builder.show();
    }


    // ----------------------------- CALLBACK ADAPTER
    @Override
    public void onCardRemoved() {
        // Called by the adapter after a card is removed; it reloads the whole list from the server
        // rather than removing the item locally.
        loadPaymentMethods();
    }
    // ----------------------------- END CALLBACK ADAPTER


    @Override
    public void onAttach(Context context) {
        // No callback type is checked here; the PaymentCallback cast happens only when a
        // successful response builds the adapter.
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_paymethod, container, false);

        int spanCount = 2;
        recyclerView = view.findViewById(R.id.recyclerview);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, spanCount);
        recyclerView.setLayoutManager(gridLayoutManager);

        // Every view creation triggers a fresh fetch and a new loading dialog.
        loadPaymentMethods();


        return view;
    }

}
