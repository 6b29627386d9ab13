/*
 * Shows the last four digits of the card being validated and a field for the charged amount; a
 * click sends the card id and that amount to the backend with the session token. A valid answer
 * clears SessionManager's pending card and asks the host, through CardFormCallback, to finish with
 * RESULT_OK; every other outcome leaves the form open with a dialog. The host must implement
 * CardFormCallback, since onAttach casts the context to it.
 */
package draletro.recarga.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import draletro.recarga.R;
import draletro.recarga.callback.CardFormCallback;
import draletro.recarga.support.ApiRequest;
import draletro.recarga.support.ErrorReporter;
import draletro.recarga.support.MessageDialog;
import draletro.recarga.support.RequestQueueHolder;
import draletro.recarga.support.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validation form of an added card: the amount charged to the card is sent to
 * /api/card/validate. A valid card forgets the pending card and ends the screen with RESULT_OK.
 */
public class FakeTokenFragment extends Fragment {
    /**
     * The form reads back two of these values: the card id, which is sent to the backend, and the
     * number, whose last four digits form the title.
     */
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

    /**
     * The amount is sent as the trimmed text typed, not parsed as a number; the answer must carry
     * success=true and a non-null data object, whose valid flag decides between finishing and the
     * mismatch dialog.
     */
    private void validateCard(String cardId, String amount) {
        JSONObject data = new JSONObject();
        try {
            data.put("cardid", cardId);
            data.put("amount", amount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(Request.Method.POST, "https://api.topup.example/api/card/validate", data,
                SessionManager.getToken(context), response -> {
            try {
                if (response.getBoolean("success") && !response.isNull("data")) {
                    if (response.getJSONObject("data").getBoolean("valid")) {
                        SessionManager.setPendingCard(context, null);
                        listener.finishWithResult(Activity.RESULT_OK);
                    } else {
                        MessageDialog.show(context, "El monto no coincide, intenta nuevamente");
                    }
                } else {
                    MessageDialog.show(context, "No fue posible validar la tarjeta: " + response.optString("error"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MessageDialog.show(context, "Ocurrió un error al validar la tarjeta: Exception Validate request");
            }
        }, error -> {
            MessageDialog.show(context, "Ocurrió un error al validar la tarjeta: Error en respuesta");
            ErrorReporter.reportVolleyError("FakeTokenFragment", error, 881);
        });
        // Unlike the add-card and login requests, this one replaces Volley's default retry policy.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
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
        View root = inflater.inflate(R.layout.fragment_fake_token, container, false);
        final Bundle args = requireArguments();
        String num = args.getString("num");
        ((TextView) root.findViewById(R.id.tv_card_title)).setText("Terminación " + num.substring(Math.max(0, num.length() - 4)));
        final EditText et_amount = root.findViewById(R.id.et_amount);
        root.findViewById(R.id.button_validate).setOnClickListener(view -> {
            String amount = et_amount.getText().toString().trim();
            // The empty check runs on the trimmed text, so an input of only spaces is refused
            // before any request.
            if (amount.isEmpty()) {
                MessageDialog.show(context, "No se ha ingresado el valor");
            } else {
                validateCard(args.getString("id"), amount);
            }
        });
        return root;
    }
}
