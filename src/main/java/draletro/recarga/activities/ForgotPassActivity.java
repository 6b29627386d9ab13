/*
 * Runs the password recovery screen. An email from the text field is trimmed and checked with
 * SessionManager.isValidEmail before anything is sent. A valid address is posted without an auth
 * header. Any response that reaches the listener shows a success dialog whose button finishes with
 * RESULT_OK. A bad format shows a dialog that only closes, and network errors are only reported.
 */
package draletro.recarga.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import draletro.recarga.R;
import draletro.recarga.support.ErrorReporter;
import draletro.recarga.support.RequestQueueHolder;
import draletro.recarga.support.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassActivity extends AppCompatActivity {
    private static final String TAG = "ForgotPassActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotpass);

        final EditText etEmail = findViewById(R.id.et_email);
        Button btSend = findViewById(R.id.button_send);

        btSend.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Trimmed before the format check, so surrounding spaces do not cause a rejection;
                // the trimmed value is also what gets sent.
                final String email = etEmail.getText().toString().trim();
                if(SessionManager.isValidEmail(email)){
                    sendRecoveryEmail(email);
                } else{
                    showMessageDialog("Formato de correo inválido",
                            false);
                }
            }
        });
    }

    private void sendRecoveryEmail(String email){
        // The request body holds only the email.
        JSONObject data = new JSONObject();
        try {
            data.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest recoverRequest =
                new JsonObjectRequest(Request.Method.POST,
                        "https://api.topup.example/api/recover", data,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The body is logged and not inspected; any response reaching this
                                // listener counts as a sent email.
                                Log.d(TAG, "onResponse: "+response.toString());
                                showMessageDialog("Se ha enviado el correo con éxito",
                                        true);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Errors are only reported: no dialog appears and the activity
                                // stays open.
                                ErrorReporter.reportVolleyError("ForgotPassActivity", error, 881);
                            }
                        }) {
                    @Override
                    public Map getHeaders() {
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Accept", "application/json");
                        headers.put("Content-Type", "application/json");
                        return headers;
                    }
                };

        // No retry policy is set here, so the request keeps Volley's default.
        RequestQueueHolder.getInstance(this)
                .addToRequestQueue(recoverRequest);
    }

    /**
     * success decides what the button does: true finishes with RESULT_OK, false only closes the
     * dialog so the user can correct the address.
     */
    private void showMessageDialog(String msg, final boolean success){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setNeutralButton("Entendido", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(success) finishWithSuccess();
            }
        });
        builder.show();
    }

    private void finishWithSuccess(){
        setResult(Activity.RESULT_OK);
        finish();
    }
}
