package draletro.recarga.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import draletro.recarga.R;
import draletro.recarga.callbacks.CardFormCallback;
import draletro.recarga.support.ErrorReporter;
import draletro.recarga.support.RequestQueueHolder;
import draletro.recarga.support.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validation form of an added card: the amount charged to the card is sent to
 * /api/card/validate. A valid card forgets the pending card and ends the screen with RESULT_OK.
 */
public class FakeTokenFragment extends Fragment {
    public static FakeTokenFragment newInstance(String id, String num, String name, String cvv, String expmm, String expyy) {
        FakeTokenFragment fragment = new FakeTokenFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("num", num);
        fragment.setArguments(args);
        return fragment;
    }

    private CardFormCallback listener;
    private Context context;

    private void showMessage(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setNeutralButton("Entendido", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void validateCard(String cardId, String amount) {
        JSONObject data = new JSONObject();
        try {
            data.put("cardid", cardId);
            data.put("amount", amount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String sessionToken = SessionManager.getToken(context);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "https://api.topup.example/api/card/validate", data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("success") && !response.isNull("data")) {
                        if (response.getJSONObject("data").getBoolean("valid")) {
                            SessionManager.setPendingCard(context, null);
                            listener.finishWithResult(Activity.RESULT_OK);
                        } else {
                            showMessage("El monto no coincide, intenta nuevamente");
                        }
                    } else {
                        showMessage("No fue posible validar la tarjeta: " + response.optString("error"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMessage("Ocurrió un error al validar la tarjeta: Exception Validate request");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showMessage("Ocurrió un error al validar la tarjeta: Error en respuesta");
                ErrorReporter.reportVolleyError("FakeTokenFragment", error, 881);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "Bearer " + sessionToken);
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
        RequestQueueHolder.getInstance(context).addToRequestQueue(request);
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
        View current = inflater.inflate(R.layout.fragment_fake_token, container, false);
        final Bundle args = requireArguments();
        String num = args.getString("num");
        ((TextView) current.findViewById(R.id.tv_card_title)).setText("Terminación " + num.substring(Math.max(0, num.length() - 4)));
        final EditText et_amount = current.findViewById(R.id.et_amount);
        current.findViewById(R.id.button_validate).setOnClickListener(view -> {
            String amount = et_amount.getText().toString().trim();
            if (amount.isEmpty()) {
                showMessage("No se ha ingresado el valor");
            } else {
                validateCard(args.getString("id"), amount);
            }
        });
        return current;
    }
}
