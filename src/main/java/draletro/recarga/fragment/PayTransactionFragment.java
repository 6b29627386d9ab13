/*
 * Runs one recharge payment while a ripple animation plays. onCreateView starts the flow once.
 * checkUserProfile fetches the profile and may raise accountLevel. startTransaction applies the
 * price limit and gathers the fields. sendWithLocation adds coordinates, either from the fused
 * provider or from stored preferences. sendRecharge posts everything, and a "done" status leads to
 * saveTransaction. context and listener come from onAttach and listener is cleared in onDetach;
 * locationClient, viewModel and prefs are built in onCreate, so they exist before onCreateView
 * starts the flow. Server failures end in showErrorDialog or showSupportDialog, whose buttons
 * either hand control back to the host through onRetry or open WhatsApp.
 */
package draletro.recarga.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.skyfishjy.library.RippleBackground;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import draletro.recarga.R;
import draletro.recarga.callback.PaymentCallback;
import draletro.recarga.database.NotificationEntity;
import draletro.recarga.database.NotificationViewModel;
import draletro.recarga.model.RechargeRequest;
import draletro.recarga.support.AlarmScheduler;
import draletro.recarga.support.PackTypeMapper;
import draletro.recarga.support.DateUtils;
import draletro.recarga.support.DebugChecker;
import draletro.recarga.support.ErrorReporter;
import draletro.recarga.support.RequestQueueHolder;
import draletro.recarga.support.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs a host that implements PaymentCallback and a "model" RechargeRequest parcelable in its
 * arguments; without either, onAttach or onCreateView throws.
 */
public class PayTransactionFragment extends Fragment {

    /**
     * Host context set in onAttach and not cleared in onDetach; it is used for strings, dialogs,
     * the request queue, the session token and the Activity cast in openWhatsapp.
     */
    private Context context;
    /**
     * Null after onDetach; every use checks for null first, which is how answers arriving after
     * the user left are dropped instead of reaching a gone host.
     */
    private PaymentCallback listener;

    private FusedLocationProviderClient locationClient;

    /**
     * Starts at 85, and only checkUserProfile sets it to 86. While it is 85, startTransaction
     * rejects any price of 200 or more; because the instance is retained, the value outlives a
     * screen rotation.
     */
    private int accountLevel = 85;

    /**
     * Scoped to this fragment through ViewModelProvider(this); saveTransaction is its only user
     * here.
     */
    private NotificationViewModel viewModel;

    /**
     * Read only in sendWithLocation, for the "sp_loc_lat" and "sp_loc_lon" strings used when the
     * provider has no last location.
     */
    private SharedPreferences prefs;

    /**
     * Set when the payment starts, so a view made again (the screen turned, or Back to this screen)
     * does not pay again.
     */
    private boolean paymentStarted;

    /**
     * The framework recreates fragments through this no-argument constructor, so inputs must
     * travel in the arguments bundle.
     */
    public PayTransactionFragment() {
        // Required empty public constructor
    }


    /**
     * Stores a completed recharge. The number must parse as a long and packId as an int; otherwise
     * a NumberFormatException is thrown before anything is inserted. The daily alarm is scheduled
     * with the application context, and only when it is not already scheduled. The host is
     * notified last through listener.onRechargePaid, unless the user left this screen before the
     * answer came.
     */
    private void saveTransaction(String number, String packId, String typeId, int days, long created, long notificationTime, long endCreated){
        // notificationTime is the beforeEnd value that startTransaction computed from days, and
        // endCreated is the matching end time. For example, a number of "1234567890" and a packId
        // of "12" parse cleanly, whereas a number such as "55 1234" throws before the insert.
        NotificationEntity entity =
                new NotificationEntity(Long.parseLong(number),
                        Integer.parseInt(packId), typeId, days, created, notificationTime, endCreated);
        // guardando transacción exitosa
        viewModel.insert(entity);
        if(!AlarmScheduler.isAlarmScheduled(context.getApplicationContext())){
            // activando alarma si es la primera vez
            AlarmScheduler.scheduleDailyAlarm(context.getApplicationContext());
        }
        if (listener != null) {
            listener.onRechargePaid();
        }
    }

    /**
     * Fetches the user profile and, only on success with non-null data, continues to
     * startTransaction. In non-debuggable builds a profile equal to "user" (ignoring case) raises
     * accountLevel to 86. Any other profile, and every debuggable build, leaves the level at 85.
     * Example: a price of 250 with profile "user" in a release build proceeds; the same price in a
     * debug build is rejected. Errors are shown as 890 (null data), 891 (success false), 870
     * (malformed data) or 881 (request error).
     */
    private void checkUserProfile(RechargeRequest model){
        String token = SessionManager.getToken(context);
        // GET with a null body; the Bearer token is read once above and captured by getHeaders, so
        // a token changed later is not used by this request.
        Request<JSONObject> profileRequest =
                new JsonObjectRequest(Request.Method.GET,
                        "https://api.topup.example/api/user", null,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(final JSONObject response) {
                                Log.d("FragPayTransaction", "onResponse: "+response);
                                try {
                                    // getBoolean throws JSONException when "success" is missing or
                                    // is not a boolean, which lands in the 870 branch.
                                    if(response.getBoolean("success")){
                                        if(!response.isNull("data")){
                                            JSONObject jsonObject = response.getJSONObject("data");
                                            if (!DebugChecker.isDebuggable(context)){
                                                // validar sólo si está en modo producción
                                                if(jsonObject.getString("profile").equalsIgnoreCase("user")){
                                                    accountLevel = 86;
                                                }
                                            }
                                            // Nothing is sent once the user has left this screen.
                                            if (listener != null) {
                                                // Runs on the main thread from the Volley listener.
                                                // startTransaction calls the fragment's getString
                                                // and getContext, which need the fragment to be
                                                // attached; the listener check guarantees that here.
                                                startTransaction(model);
                                            }


                                        }else{
                                            showErrorDialog(String.format(context.getString(R.string.error_server), 890));
                                        }
                                    }else {
                                        Log.d("FragPayTransaction", "onResponse: SUCCESS FALSE");
                                        showErrorDialog(String.format(context.getString(R.string.error_server), 891));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    showErrorDialog(String.format(context.getString(R.string.error_server), 870));
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showErrorDialog(String.format(context.getString(R.string.error_server), 881));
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
        profileRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The retry policy set above uses a 0 ms initial timeout and one retry with the default
        // backoff multiplier.
        RequestQueueHolder.getInstance(context).addToRequestQueue(profileRequest);
    }


    private void sendWithLocation(final String number, final String packId, final String typeId,
                                  final String cardId, final String deviceId,
                                  final int days, final long created, final long notificationTime, final long endCreated){
        // The flow continues when either the fine or the coarse permission is granted; only when
        // both are denied does it stop with error 889.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Error de permiso quitado
            ErrorReporter.showErrorDialog(context,
                    "FragPayTransaction",
                    889, "Lo sentimos :(",
                    "No se detectó el permiso de ubicación, por favor revisa la configuración del dispositivo");
            // Returns before any location lookup, so no recharge request is sent on this path.
            return;
        }

        // Registering the listener with the activity means the Tasks API removes it when that
        // activity stops. Only a success listener is attached, so a failed location task sends
        // nothing and shows nothing.
        locationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // getLastLocation yields null when no fix is cached; in that case the stored
                // coordinates are tried next.
                if (location != null) {
                    // Logic to handle location object
                    String lat = String.valueOf(location.getLatitude());
                    String lon = String.valueOf(location.getLongitude());
                    sendRecharge(number, packId, typeId, cardId, lat, lon, deviceId, days, created, notificationTime, endCreated);
                } else if(prefs.getString("sp_loc_lat", null) != null){
                    sendRecharge(number, packId, typeId, cardId,
                            prefs.getString("sp_loc_lat", null),
                            prefs.getString("sp_loc_lon", null),
                            deviceId,
                            days, created, notificationTime, endCreated);
                } else {
                    // Neither a live fix nor a stored latitude exists, so the transaction stops
                    // with a support dialog.
                    showSupportDialog("No fue posible obtener la ubicación, por seguridad es necesario este dato al realizar transacciones. Por favor revisar su configuración");
                }
            }
        });

    }



    /**
     * Non-cancelable only by default; either the single neutral button or a back press dismisses
     * it, and nothing else happens afterwards.
     */
    private void showWhatsappMissingDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Ayuda");
        builder.setMessage("Whatsapp no se encuentra instalado en este dispositivo");
        builder.setNeutralButton("ENTENDIDO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
    /**
     * Checks that the WhatsApp package is installed, then opens a send link restricted to that
     * package. A missing package shows the help dialog instead. If context is not an Activity, the
     * cast throws ClassCastException, which the generic catch turns into a toast.
     */
    private void openWhatsapp() {
        PackageManager packageManager = context.getPackageManager();
        Intent i = new Intent(Intent.ACTION_VIEW);

        try {
            packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            showWhatsappMissingDialog();
            return;
        }

        try {
            // URLEncoder.encode with a charset name declares UnsupportedEncodingException, which
            // the catch below also handles.
            String url = "https://api.whatsapp.com/send?phone="+ "520000000000" +"&text=" + URLEncoder.encode("Hola! Necesito ayuda con la App", "UTF-8");
            i.setPackage("com.whatsapp");
            i.setData(Uri.parse(url));
            // NEW_TASK together with CLEAR_TASK opens WhatsApp in a fresh task, cleared of any
            // existing activities.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // resolveActivity returns null when no installed activity accepts this intent; that
            // case gets the toast and the host activity stays open.
            if (i.resolveActivity(packageManager) != null) {
                ((Activity) context).finish();
                context.startActivity(i);
            } else {
                Toast.makeText(context, "Error al abrir Whatsapp", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("ERROR WHATSAPP",e.toString());
            Toast.makeText(context, "Error al abrir Whatsapp", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the recharge as a JSON body. Every field is a string except days. Coordinates arrive
     * as the strings built in sendWithLocation.
     */
    private void sendRecharge(final String number, final String packId, final String typeId,
                              final String cardId, String lat, String lon,
                              final String deviceId, final int days,
                              final long created, final long notificationTime, final long endCreated){
        JSONObject param = new JSONObject();
        try {
            param.put("phone", number);
            param.put("packid", packId);
            param.put("typeid", typeId);
            param.put("cardid", cardId);
            param.put("latitude", lat);
            param.put("longitude", lon);
            param.put("deviceid", deviceId);
            param.put("days", days);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The full body, including the phone and card id, is passed to ErrorReporter.logAndReport
        // before the request is queued.
        final String debugParams = param.toString();
        final String token = SessionManager.getToken(context);

        ErrorReporter.logAndReport("FragPayTransaction", debugParams);

        // Handling of the response. When success is true and data is present, a "done" status
        // saves the recharge; any other status shows its message or, if there is none, a support
        // dialog. When success is true and data is missing, the top-level message is shown, or
        // else code 866. When success is false, a data object fills error_csm; otherwise "code",
        // and failing that "error", is matched against ".a", ".b" and ".c" in that order.
        Request<JSONObject> rechargeRequest =
                new JsonObjectRequest(Request.Method.POST,
                        "https://api.topup.example/api/recarga",
                        param,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(final JSONObject response) {
                                Log.d("FragPayTransaction", "onResponse: "+response);
                                try {
                                    if(response.getBoolean("success")){
                                        if(!response.isNull("data")){
                                            // Requires data.recarga; if either object is missing,
                                            // a JSONException leads to the 870 support dialog and
                                            // Crashlytics.
                                            JSONObject jsonObject = response.getJSONObject("data").getJSONObject("recarga");
                                            String status = jsonObject.getString("status");
                                            // equals is case-sensitive, so a status of "Done"
                                            // takes the failure branch.
                                            if(status.equals("done")){
                                                Log.d("FragPayTransaction", "onResponse: SUCCESS PAYMENT");
                                                saveTransaction(number, packId, typeId, days, created, notificationTime, endCreated);
                                            }else{
                                                if(!jsonObject.isNull("message")){
                                                    String message = jsonObject.getString("message");
                                                    showErrorDialog(String.format(context.getString(R.string.error_unknown_op),message));
                                                }else{
                                                    showSupportDialog("Ocurrió un error en la transacción: status = "+status);
                                                }
                                            }
                                        }else{
                                            if(!response.isNull("message")){
                                                String message = response.getString("message");
                                                showErrorDialog(String.format(context.getString(R.string.error_unknown_op),message));
                                            }else{
                                                showSupportDialog("Ocurrió un error en la transacción: "+"866");
                                            }
                                        }
                                    }else {
                                        Log.d("FragPayTransaction", "onResponse: SUCCESS FALSE");
                                        if(!response.isNull("data")){
                                            JSONObject jsonObject = response.getJSONObject("data");
                                            // Defaults of "" keep all three format arguments of
                                            // error_csm present. A data object holding only code
                                            // "x1" formats to "x1" with two empty parts.
                                            String code = "";
                                            if(!jsonObject.isNull("code")){
                                                code = jsonObject.getString("code");
                                            }
                                            String status = "";
                                            if(!jsonObject.isNull("status")){
                                                status = jsonObject.getString("status");
                                            }
                                            String message = "";
                                            if(!jsonObject.isNull("message")){
                                                message = jsonObject.getString("message");
                                            }

                                            showErrorDialog(String.format(context.getString(R.string.error_csm),code, status, message));
                                        }else if(! response.isNull("code")){
                                            String code = response.getString("code");

                                            // The first matching substring wins, in order: a code
                                            // of "op.a.b" contains ".a" and so shows
                                            // error_invalid_op_a.
                                            if(code.contains(".a")){
                                                showErrorDialog(context.getString(R.string.error_invalid_op_a));
                                            } else if(code.contains(".b")){
                                                showErrorDialog(context.getString(R.string.error_invalid_op_b));
                                            } else if(code.contains(".c")){
                                                showErrorDialog(context.getString(R.string.error_invalid_op_c));
                                            } else {
                                                // Throws JSONException when "message" is absent, so
                                                // an unmatched code without a message ends in the
                                                // 870 support dialog.
                                                String message = response.getString("message");
                                                showErrorDialog(String.format(context.getString(R.string.error_unknown_op),message));
                                            }

                                        }else{
                                            // Required here as well: a response with neither data,
                                            // code nor error ends in the 870 branch.
                                            String message = response.getString("error");
                                            if(message.contains(".a")){
                                                showErrorDialog(context.getString(R.string.error_invalid_op_a));
                                            } else if(message.contains(".b")){
                                                showErrorDialog(context.getString(R.string.error_invalid_op_b));
                                            } else if(message.contains(".c")){
                                                showErrorDialog(context.getString(R.string.error_invalid_op_c));
                                            } else {
                                                showErrorDialog(String.format(context.getString(R.string.error_unknown_op),message));
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    showSupportDialog("Ocurrió un error en la transacción: "+"870");
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // networkResponse is null when no HTTP answer arrived, such as on a
                        // connection failure; otherwise it holds the status and the raw body.
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            // A 401 shows its own message without the body and returns, so the
                            // generic 868 report below is skipped.
                            if(networkResponse.statusCode == 401){
                                showSupportDialog("Ocurrió un error en la transacción: Error de petición 401 - ");
                                FirebaseCrashlytics.getInstance().recordException(new Exception("Error response 401"));
                                return;
                            }
                            // The body bytes are decoded with the platform default charset, which
                            // on Android is UTF-8.
                            showSupportDialog("Ocurrió un error en la transacción: Error de petición - "+ new String(error.networkResponse.data));
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Error response "+"868"));
                        } else{
                            showSupportDialog("Ocurrió un error en la transacción: Error de petición - "+error.getLocalizedMessage());
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Error response "+"869"));
                        }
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
        rechargeRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        RequestQueueHolder.getInstance(context).addToRequestQueue(rechargeRequest);
    }

    /**
     * Logs the message, then shows a dialog that cannot be cancelled, so the user must pick a
     * button. "Entendido" asks the host to retry when it is still attached, and the other button
     * opens WhatsApp.
     */
    private void showErrorDialog(String message){
        ErrorReporter.logError("FragPayTransaction", message);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNeutralButton("Entendido", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onRetry();
                }
            }
        });
        builder.setPositiveButton("Abrir Whatsapp", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                openWhatsapp();
            }
        });
        builder.show();
    }

    /**
     * Works like showErrorDialog, but appends the support contact text to the message and does not
     * log it.
     */
    private void showSupportDialog(String errorMessage){
        String message = "\nPara dar seguimiento al problema por favor contactarnos a soporte@helpdesk.example o por whatsapp";
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(errorMessage+message);
        builder.setCancelable(false);
        builder.setNeutralButton("Entendido", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onRetry();
                }
            }
        });
        builder.setPositiveButton("Abrir Whatsapp", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                openWhatsapp();
            }
        });
        builder.show();
    }

    /**
     * At level 85, a price of 199 proceeds and a price of 200 is rejected; at level 86 any price
     * proceeds.
     */
    private void startTransaction(RechargeRequest model){
        if(model.getPrice()>=200 && accountLevel==85 ) {
            showErrorDialog(getString(R.string.error_invalid_op_d));
        } else {
            Log.d("FragPayTransaction", "transactionProcess: ");

            String number = model.getPhoneNumber();
            String packId = String.valueOf(model.getPackID());
            String typeId = PackTypeMapper.getPackTypeName(model.getPackTypeID());
            String cardId = model.getCardID();
            // ANDROID_ID is sent as deviceid and is not part of the null check below.
            String deviceId = Settings.Secure.getString(getContext().getContentResolver(),Settings.Secure.ANDROID_ID);

            int days = model.getDays();
            // created, beforeEnd and endCreated are taken now, before the location lookup, so the
            // saved record uses these times rather than the time of the server answer.
            long created = DateUtils.getCurrentTime();
            long beforeEnd = DateUtils.getBeforeEndTime(days);
            long endCreated = DateUtils.getEndTime(days);

            // Only number, packId, typeId and cardId are checked; a null from PackTypeMapper, for
            // example, stops here with error 865.
            if(!(number == null || packId == null || typeId == null || cardId == null)){
                sendWithLocation(number, packId, typeId, cardId, deviceId, days, created, beforeEnd, endCreated);
            }else{
                Log.d("FragPayTransaction", "transactionProcess: value null: "+
                        "number: "+number+
                        " packId: "+packId+
                        " typeId: "+typeId+
                        " cardId: "+cardId
                );
                ErrorReporter.showErrorDialog(context,
                        "FragPayTransaction",
                        865, "Lo sentimos :(",
                        "Ha ocurrido un error en la transacción. Es muy posible que al intentar de nuevo vuelva a funcionar. El error ya fue reportado, si vuelve a pasar, contáctanos por favor. :)");

            }

        }

    }

    /**
     * Clearing the listener drops late results. Because the instance is retained, a rotation calls
     * onAttach again with the new host, which restores it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
    /**
     * Keeps the context and requires the host to implement PaymentCallback; any other host throws
     * RuntimeException at attach time.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof PaymentCallback) {
            listener = (PaymentCallback) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement PaymentCallback");
        }
    }

    /**
     * With a retained instance, this runs once and not again after a rotation, so the location
     * client, view model and preferences are built a single time.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept across a configuration change, so the payment in flight reaches the new host.
        setRetainInstance(true);
        // onAttach runs before onCreate, so context is already set when the preferences are
        // opened.
        locationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        viewModel = new ViewModelProvider(this)
                .get(NotificationViewModel.class);

        prefs = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_searching, container, false);
        // getArguments() must be non-null and hold a "model" parcelable; otherwise a
        // NullPointerException is thrown here or in checkUserProfile.
        RechargeRequest model = getArguments().getParcelable("model");


        // checamos el tipo de usuario y despues realizamos la transacción
        if (!paymentStarted) {
            // Set before the profile request is queued, so a view created while it is still
            // pending does not queue a second one.
            paymentStarted = true;
            checkUserProfile(model);
        }


        // The animation starts on every view creation, including ones that skip the payment.
        RippleBackground rippleBackground=view.findViewById(R.id.content);
        rippleBackground.startRippleAnimation();


        return view;
    }

}
