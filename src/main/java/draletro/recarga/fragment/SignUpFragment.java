/*
 * Collects an email and a password typed twice, checks them locally and posts them with the
 * device's ANDROID_ID as JSON to a register endpoint through the Volley request queue. The sign-up
 * button runs the checks, opens a non-cancelable progress dialog and passes it to register. Both
 * the success and the error listener of the request dismiss that dialog before showing a result
 * dialog. Navigation goes to the LoginCallback host set in onAttach: the sign-in and privacy texts
 * call it directly, and the success dialog calls onAccountCreated only after the user closes it.
 */
package draletro.recarga.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import draletro.recarga.callback.LoginCallback;
import draletro.recarga.support.ErrorReporter;
import draletro.recarga.support.RequestQueueHolder;
import draletro.recarga.support.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up screen. The host context must implement LoginCallback, otherwise onAttach throws, so
 * every listener call below assumes a host is present.
 */
public class SignUpFragment extends Fragment {
    public static SignUpFragment newInstance() {
        return new SignUpFragment();
    }

    /**
     * Set in onAttach and cleared in onDetach; every call through it comes from a click or a
     * network callback.
     */
    private LoginCallback listener;
    /**
     * Host context from onAttach, used for every dialog builder and for the request queue.
     */
    private Context context;

    /**
     * Shows msg in a dialog whose only button closes it; used for every validation error and every
     * server error.
     */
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
    /**
     * Unlike showMessage, closing this dialog also notifies the host through onAccountCreated, so
     * the host decides what screen follows.
     */
    private void showSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("La cuenta ha sido creada con éxito. Se ha enviado un correo de validación. Puede ser necesario revisar la carpeta de SPAM");
        builder.setNeutralButton("Entendido", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onAccountCreated();
            }
        });
        builder.show();
    }
    /**
     * Sends the registration and reports the outcome in a dialog; dialog is the progress dialog
     * opened by the caller. A success with non-null data and a token leads to showSuccessDialog. A
     * success with null data, a failure with null data and a failure that carries data each show a
     * different message. A field that is missing where it is read goes to the JSONException
     * handler.
     */
    private void register(final String email,final String password, String deviceId, final AlertDialog dialog) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("email", email);
            // The email doubles as the username field.
            jsonBody.put("username", email);
            jsonBody.put("password", password);
            jsonBody.put("deviceid", deviceId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request<JSONObject> request = new JsonObjectRequest(
                Request.Method.POST, "https://api.topup.example/api/register", jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                try {
                    // getBoolean throws JSONException when success is missing or not a boolean,
                    // which goes to the catch below.
                    boolean success = response.getBoolean("success");
                    Log.d("FragmentSignUp", "onResponse: success=" + success);
                    if (success) {
                        if(!response.isNull("data")) {
                            JSONObject data = response.getJSONObject("data");
                            // a missing token is treated as a failed request
                            data.getString("token");
                            Log.d("FragmentSignUp", "onResponse: TOKEN received");
                            showSuccessDialog();
                        } else {
                            Log.d("FragmentSignUp", "onResponse: DATA NULL");
                            showMessage("Ocurrió un error en el registro: Datos nulos");
                        }
                    } else {
                        // On failure the error text is read only when data is null; a failure that
                        // carries data shows a generic communication message instead.
                        if(response.isNull("data")) {
                            String error = response.getString("error");
                            // Because the match uses contains, any error string that holds
                            // account.exists, whatever surrounds it, shows the already-registered
                            // message.
                            if (error.contains("account.exists")) {
                                showMessage("Ya tienes una cuenta con nosotros y\u00a0estás intentando registrarte nuevamente, presiona el botón ingresar");
                            } else {
                                showMessage("Detectamos un error de registro, por favor contáctanos a soporte@helpdesk.example o al Whatsapp: 5550000000 para resolverlo.\nError: "+ error);
                            }
                        } else  {
                            Log.d("FragmentSignUp", "onResponse: SUCCESS FALSE");
                            showMessage("Ocurrió un error en el registro: Falló comunicación con servidor");
                        }

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    showMessage("Ocurrió un error en el registro: Exception Sign Up request");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and error HTTP statuses arrive here instead of onResponse; the
                // user sees a message and the error is also passed to ErrorReporter under this
                // screen's tag.
                dialog.dismiss();
                showMessage("Ocurrió un error en el registro: Error en respuesta");
                ErrorReporter.reportVolleyError("FragmentSignUp",error,881);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        // The retry policy uses a 0 ms initial timeout and one retry.
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding to the queue starts the request asynchronously; Volley delivers the listeners
        // above on the main thread.
        RequestQueueHolder.getInstance(context).addToRequestQueue(request);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference lets the activity be collected once this fragment is
        // detached.
        listener = null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context=context;
        // A context that is not a LoginCallback fails fast with a RuntimeException instead of
        // failing later on the first click.
        if (context instanceof LoginCallback) {
            listener=(LoginCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement LoginCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_signup, container, false);
        final TextView signin = root.findViewById(R.id.tv_sign_in);
        TextView privacy = root.findViewById(R.id.tv_privacy);
        final EditText et_email = root.findViewById(R.id.et_email);
        final EditText et_password = root.findViewById(R.id.et_password);
        final EditText et_confirm_password = root.findViewById(R.id.et_confirm_password);
        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onShowLogin();
            }
        });
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onShowPrivacy();
            }
        });
        Button signUpButton = root.findViewById(R.id.button_sign_up);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the email is trimmed; the passwords keep any leading or trailing spaces, so
                // the match check compares them exactly as typed.
                String email = et_email.getText().toString().trim();
                String password = et_password.getText().toString();
                String confirmPassword = et_confirm_password.getText().toString();
                // ANDROID_ID is read on each click and sent as deviceid.
                @SuppressLint("HardwareIds") String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                // The checks run in order: email, then password length, then match. Only the first
                // one that fails is reported.
                if(SessionManager.isValidEmail(email)) {
                    if (SessionManager.isPasswordLongEnough(password)) {
                        if (SessionManager.isSameText(password,confirmPassword)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            // Not cancelable, so back or an outside tap cannot close it; only the
                            // listeners in register dismiss it.
                            builder.setCancelable(false);
                            builder.setMessage("Realizando proceso de registro...");
                            final AlertDialog dialog = builder.show();
                            register(email,password,androidId,dialog);
                        } else {
                            showMessage("Contraseñas no coinciden");
                        }
                    } else {
                        showMessage("Contraseña debe ser mayor a 8 caracteres");
                    }
                } else {
                    showMessage("El correo no es válido. Por favor usar caracteres alfanuméricos, puntuación y @");
                }


            }
        });
        return root;
    }
}
