/*
 * Handles the login form: a valid-looking email and the password are posted without a session
 * token, and a successful answer stores the returned token with the email in SessionManager before
 * telling the host. The sign-up, forgot-password and privacy links only forward to the host
 * through LoginCallback, which the host must implement because onAttach casts the context to it.
 * Errors leave the form open with a dialog.
 */
package draletro.recarga.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;

import draletro.recarga.R;
import draletro.recarga.callback.LoginCallback;
import draletro.recarga.support.ApiRequest;
import draletro.recarga.support.ErrorReporter;
import draletro.recarga.support.MessageDialog;
import draletro.recarga.support.RequestQueueHolder;
import draletro.recarga.support.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen. On success the token and the email are kept by SessionManager and the host is
 * told with onLoggedIn. "validate" is true when the host was opened to log in first.
 */
public class LoginFragment extends Fragment {
    public static LoginFragment newInstance(boolean validate) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putBoolean("validate", validate);
        fragment.setArguments(args);
        return fragment;
    }

    private LoginCallback listener;
    private Context context;

    /**
     * The token argument is null because no session exists yet, so ApiRequest sends no
     * Authorization header.
     */
    private void login(final String email, String password) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("email", email);
            jsonBody.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestQueueHolder.getInstance(context).addToRequestQueue(new ApiRequest(Request.Method.POST,
                "https://api.topup.example/api/login", jsonBody, null, response -> {
            try {
                if (response.getBoolean("success")) {
                    // The session is saved before onLoggedIn, so the token is already stored when
                    // the host reacts; a missing data or token field throws and skips both steps.
                    SessionManager.saveSession(context, response.getJSONObject("data").getString("token"), email);
                    listener.onLoggedIn();
                } else {
                    // Any answer with success=false shows this message, whatever the backend's
                    // reason.
                    MessageDialog.show(context, "Correo o contraseña incorrectos");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MessageDialog.show(context, "Ocurrió un error al ingresar: Exception Login request");
            }
        }, error -> {
            // Volley failures, such as no connection or an error HTTP status, show a dialog and
            // are passed to ErrorReporter.
            MessageDialog.show(context, "Ocurrió un error al ingresar: Error en respuesta");
            ErrorReporter.reportVolleyError("FragmentLogin", error, 881);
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
        listener = (LoginCallback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_login, container, false);
        final EditText et_email = root.findViewById(R.id.et_email);
        final EditText et_password = root.findViewById(R.id.et_password);
        root.findViewById(R.id.tv_sign_up).setOnClickListener(view -> listener.onShowSignUp());
        root.findViewById(R.id.tv_forgot_pass).setOnClickListener(view -> listener.onForgotPassword());
        root.findViewById(R.id.tv_privacy).setOnClickListener(view -> listener.onShowPrivacy());
        root.findViewById(R.id.button_login).setOnClickListener(view -> {
            String email = et_email.getText().toString().trim();
            // Only the email is checked on the device; the password is sent untrimmed and may be
            // empty.
            if (SessionManager.isValidEmail(email)) {
                login(email, et_password.getText().toString());
            } else {
                MessageDialog.show(context, "El correo no es válido. Por favor usar caracteres alfanuméricos, puntuación y @");
            }
        });
        return root;
    }
}
