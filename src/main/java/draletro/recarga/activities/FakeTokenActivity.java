/*
 * Sends a value typed into a text field to the card validation endpoint and logs the server's
 * answer. The click handler rejects an empty field with a toast. Otherwise it calls validateToken,
 * which builds the JSON body, adds the session token as a Bearer header, and queues a POST. The
 * response handler reads "success" and then "data.valid" but only writes to the log, so the screen
 * never shows an outcome.
 */
package draletro.recarga.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Map;

import draletro.recarga.R;
import draletro.recarga.support.ErrorReporter;
import draletro.recarga.support.RequestQueueHolder;
import draletro.recarga.support.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FakeTokenActivity extends AppCompatActivity {
    private static final String TAG = "FakeTokenActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake_token);

        // final so the anonymous click listener can read it.
        final TextInputEditText etToken = findViewById(R.id.token_edit_text);
        Button btntoken = findViewById(R.id.token_send_button);
        btntoken.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String token = etToken.getText().toString();

                // The text is not trimmed, so a field holding only spaces is not empty and is
                // sent.
                if(!token.isEmpty())
                    validateToken(token, null, null);
                else
                    Toast.makeText(FakeTokenActivity.this,
                            "No se ha ingresado el velor",
                            Toast.LENGTH_SHORT).show();
            }
        });



    }

    /**
     * The click handler passes null for cardId and inputToken. org.json's put removes a key when
     * its value is null, so token "1234" sends only {"amount":"1234"}.
     */
    private void validateToken(String token, String cardId, String inputToken){
        JSONObject data = new JSONObject();
        try {
            data.put("cardid", cardId);
            data.put("amount", token);
            data.put("inputToken", inputToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Read once per call and captured by getHeaders, where it becomes the Bearer Authorization
        // header.
        final String sessionToken = SessionManager.getToken(this);

        JsonObjectRequest validateRequest =
                new JsonObjectRequest(Request.Method.POST, "https://api.topup.example/api/card/validate", data,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // getBoolean throws JSONException when "success" is missing or
                                    // not a boolean. That exception, and one for a missing
                                    // "valid", is only printed.
                                    boolean success = response.getBoolean("success");

                                    Log.d(TAG, "onResponse: "+response);
                                    if(success){
                                        // isNull is true both for a missing key and for a JSON
                                        // null.
                                        if (!response.isNull("data")) {
                                            JSONObject data = response.getJSONObject("data");
                                            data.getBoolean("valid");
                                        } else {
                                            Log.d(TAG, "onResponse: DATA NULL");
                                        }

                                    } else{
                                        Log.d(TAG, "onResponse: SUCCESS FALSE");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Network and HTTP errors go only to ErrorReporter with code 881;
                                // the user gets no message.
                                ErrorReporter.reportVolleyError("FakeTokenActivity", error, 881);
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

        // 0 ms initial timeout, 1 retry, the same as the card list request.
        validateRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the shared Volley queue. The screen stays as it is whichever way the call
        // ends.
        RequestQueueHolder.getInstance(this)
                .addToRequestQueue(validateRequest);
    }
}
