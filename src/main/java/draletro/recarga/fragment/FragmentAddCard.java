/*
 * Collects the card number, holder name, expiry month and year, and CVV, with the number prefilled
 * from the arguments. A click first requires all five trimmed fields and the fine location
 * permission, then posts the card with the session token. On success the backend's status decides
 * the path: an active card is reported to the host as type 0, and any other status is first stored
 * as SessionManager's pending card and reported as type 1, which the host turns into the
 * validation form. Failures only show a dialog, and the form stays open.
 */
package draletro.recarga.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;

import draletro.recarga.R;
import draletro.recarga.callback.CardFormCallback;
import draletro.recarga.model.Card;
import draletro.recarga.support.ApiRequest;
import draletro.recarga.support.ErrorReporter;
import draletro.recarga.support.MessageDialog;
import draletro.recarga.support.RequestQueueHolder;
import draletro.recarga.support.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card form. The card is sent to the backend; a card that must still be validated is kept as
 * SessionManager's pending card and leads to the validation form. The payment needs the location,
 * so the card is sent only once it is allowed.
 */
public class FragmentAddCard extends Fragment {
    public static FragmentAddCard newInstance(String number) {
        FragmentAddCard fragment = new FragmentAddCard();
        Bundle args = new Bundle();
        args.putString("num", number);
        fragment.setArguments(args);
        return fragment;
    }

    private CardFormCallback listener;
    private Context context;

    /**
     * The body key for the security code is cvv2; the parameters are final so the response lambda
     * can copy them into the pending card.
     */
    private void addCard(final String number, final String name, final String cvv, final String expmm, final String expyy) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("number", number);
            jsonBody.put("name", name);
            jsonBody.put("cvv2", cvv);
            jsonBody.put("expmm", expmm);
            jsonBody.put("expyy", expyy);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestQueueHolder.getInstance(context).addToRequestQueue(new ApiRequest(Request.Method.POST,
                "https://api.topup.example/api/card/add", jsonBody, SessionManager.getToken(context), response -> {
            try {
                if (response.getBoolean("success")) {
                    JSONObject data = response.getJSONObject("data");
                    String cardId = data.getString("cardid");
                    // The status is compared ignoring case, so "ACTIVE" and "Active" both count as
                    // active; any other text, including an empty one, needs validation.
                    boolean active = data.getString("status").equalsIgnoreCase("active");
                    if (!active) {
                        Card card = new Card(cardId, data.getString("status"), data.optString("type"), number);
                        card.setName(name);
                        card.setCvv2(cvv);
                        card.setExpMM(expmm);
                        card.setExpYY(expyy);
                        // This is stored before the callback runs, so the pending card is already
                        // set when the host reacts to type 1.
                        SessionManager.setPendingCard(context, card);
                    }
                    // All six card values go to the host in both cases; the last argument is 0 for
                    // an active card and 1 otherwise.
                    listener.onCardAdded(cardId, number, name, cvv, expmm, expyy, active ? 0 : 1);
                } else {
                    MessageDialog.show(context, "No fue posible agregar la tarjeta: " + response.optString("error"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MessageDialog.show(context, "Ocurrió un error al agregar la tarjeta: Exception Card request");
            }
        }, error -> {
            MessageDialog.show(context, "Ocurrió un error al agregar la tarjeta: Error en respuesta");
            ErrorReporter.reportVolleyError("FragmentAddCard", error, 881);
        }));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        listener = (CardFormCallback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_add_card, container, false);
        final EditText et_number = root.findViewById(R.id.et_card_number);
        final EditText et_name = root.findViewById(R.id.et_card_name);
        final EditText et_expmm = root.findViewById(R.id.et_exp_mm);
        final EditText et_expyy = root.findViewById(R.id.et_exp_yy);
        final EditText et_cvv = root.findViewById(R.id.et_cvv);
        et_number.setText(requireArguments().getString("num"));
        root.findViewById(R.id.button_add_card).setOnClickListener(view -> {
            String number = et_number.getText().toString().trim();
            String name = et_name.getText().toString().trim();
            String expmm = et_expmm.getText().toString().trim();
            String expyy = et_expyy.getText().toString().trim();
            String cvv = et_cvv.getText().toString().trim();
            if (number.isEmpty() || name.isEmpty() || expmm.isEmpty() || expyy.isEmpty() || cvv.isEmpty()) {
                MessageDialog.show(context, "Completa los datos de la tarjeta");
            } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                listener.requestLocationPermission();
            } else {
                addCard(number, name, cvv, expmm, expyy);
            }
        });
        // This runs on each view creation, so the host hears it again whenever the view is
        // recreated.
        listener.onFormReady();
        return root;
    }
}
