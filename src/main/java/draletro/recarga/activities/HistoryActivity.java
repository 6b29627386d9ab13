/*
 * Loads the user's recharge history with an authenticated GET request, names each recharge from
 * locally stored pack lists and shows the result in a RecyclerView. onCreate reads the stored
 * offer lists, shows a blocking loading dialog and queues the request. The Volley response
 * listener builds the Recharge list, resolving names through setPackageName, and installs a
 * HistoryAdapter that calls back into onRechargeChosen. onRechargeChosen first routes through
 * PermissionActivity when usage-stats or phone-state access is missing, and the launcher result
 * re-enters it with the same pack id and creation time. With both permissions held it looks up the
 * pack's PlanInfo and, once the user confirms, stores a PrepaidPlan and the pack configuration in
 * DataPrefs.
 */
package draletro.recarga.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import draletro.recarga.R;
import draletro.recarga.adapter.HistoryAdapter;
import draletro.recarga.freepacks.FreePackAdapter;
import draletro.recarga.callback.RechargeChoiceCallback;
import draletro.recarga.model.Offer;
import draletro.recarga.model.Recharge;
import draletro.recarga.model.usage.PlanInfo;
import draletro.recarga.model.usage.PrepaidPlan;
import draletro.recarga.support.DataPrefs;
import draletro.recarga.support.ErrorReporter;
import draletro.recarga.support.PermissionChecker;
import draletro.recarga.support.RequestQueueHolder;
import draletro.recarga.support.SessionManager;
import draletro.recarga.support.units.DataUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the recharge history from the server and lets the user set up usage tracking for a
 * recharge's pack. It is the RechargeChoiceCallback passed to HistoryAdapter, so row actions
 * arrive in onRechargeChosen.
 */
public class HistoryActivity extends AppCompatActivity implements RechargeChoiceCallback {

    /**
     * Registered in onCreate and used to launch PermissionActivity, whose finish button returns
     * its own launch intent, so a RESULT_OK result carries the packId and created extras that
     * onRechargeChosen put in it.
     */
    private ActivityResultLauncher< Intent > permissionLauncher;

    private RecyclerView recyclerView;

    /**
     * Offers parsed from DataPrefs.getTaeData; this is the last list setPackageName searches.
     */
    private ArrayList< Offer > airtimeOffers;
    /**
     * Offers parsed from DataPrefs.getPackageData; searched for a name before airtimeOffers.
     */
    private ArrayList< Offer > dataPacks;
    /**
     * Recharges of the latest response that had a non-empty data array; it is rebuilt on each such
     * response, and setPackageName scans it while it is still being filled.
     */
    private ArrayList< Recharge > list;

    private HistoryAdapter adapter;
    /**
     * Holds the non-cancelable dialog from showLoadingDialog; every handler checks that it is
     * showing before dismissing it.
     */
    private Dialog loadingDialog;

    /**
     * Held as a field so onRechargeChosen can close it when a pack has no configuration.
     */
    private AlertDialog configuringDialog;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_history );

        recyclerView = findViewById( R.id.recyclerview );
        // With reverseLayout true, items are drawn in reverse adapter order, with later positions
        // placed above earlier ones.
        LinearLayoutManager layout = new LinearLayoutManager( this , RecyclerView.VERTICAL , true );
        layout.setStackFromEnd( true);
        recyclerView.setLayoutManager( layout );


        // Handles PermissionActivity's result. A canceled result, such as leaving that screen with
        // the back button, does nothing, so the pack is not configured.
        permissionLauncher = registerForActivityResult( new ActivityResultContracts.StartActivityForResult() , new ActivityResultCallback< ActivityResult >() {
            @Override
            public void onActivityResult( ActivityResult result ) {
                if ( result.getResultCode() == RESULT_OK ) {

                    Intent data = result.getData();

                    // Both extras default to 0, which is read as missing: a 0 for either value
                    // skips configuration and reports code 886.
                    int id = data.getIntExtra( "packId" , 0 );
                    long created = data.getLongExtra( "created" , 0 );

                    if ( id != 0 && created != 0 ) {

                        // Re-enters onRechargeChosen, which checks both permissions again before
                        // configuring.
                        onRechargeChosen( id , created );
                    }
                    else {
                        // el id o la fecha de creación es 0
                        ErrorReporter.reportErrorCode( "HistoryActivity" , 886 );
                    }
                }
            }
        } );

        // Must run before the request: setPackageName reads dataPacks and airtimeOffers while the
        // response is parsed.
        getSavedPackages();
        // The loading dialog is dismissed in the success and empty branches of the response, and
        // when the request fails.
        showLoadingDialog();
        fetchRechargeHistory();
        // A recharge chosen on the main screen's usage view is configured here.
        if ( getIntent().hasExtra( "packId" ) ) {
            // The caller's extras carry the chosen pack id and the recharge's creation time in
            // milliseconds, which later feeds Calendar.setTimeInMillis.
            onRechargeChosen( getIntent().getIntExtra( "packId" , 0 ) , getIntent().getLongExtra( "created" , 0 ) );
        }
    }

    private void getSavedPackages() {

        // Both values are JSON arrays of Offer read back from preferences.
        String packageJson = DataPrefs.getPackageData( this );
        String taeJson = DataPrefs.getTaeData( this );

        Log.d( "HistoryActivity" , "getPackAndTaeList: " + packageJson );
        Log.d( "HistoryActivity" , "getPackAndTaeList: " + taeJson );

        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic type ArrayList<Offer> at runtime,
        // which a plain class literal cannot express, so Gson can build typed lists.
        Type type = new TypeToken< ArrayList< Offer > >( ) { }.getType();

         dataPacks = gson.fromJson( packageJson , type );
         airtimeOffers = gson.fromJson( taeJson , type );
    }

    /**
     * Returns the first PlanInfo in the stored packages whose pack_id equals id, or null if none
     * does; onRechargeChosen reports code 885 on null.
     */
    private PlanInfo findPackConfig( int id ) {

        String packagesJson = DataPrefs.getJsPackages( this );

        Log.d( "HistoryActivity" , "getPackInfoAndConfig: " + packagesJson );

        // The stored value is parsed directly as a JSON array into a PlanInfo array.
        PlanInfo [ ] allPacks = new Gson().fromJson( packagesJson , PlanInfo[ ].class );

        PlanInfo packInfo = null;

        // Linear scan. The break keeps the first match when several entries share a pack id.
        for ( PlanInfo pack : allPacks ) {
            if ( pack.getPack_id( ) == id ) {
                packInfo = pack;
                break;
            }
        }

        return packInfo;
    }

    /**
     * Fetches the history with the session's bearer token and fills the list. An empty or null
     * "data" opens the empty dialog, and success=false, a parse error or a failed request opens the
     * error dialog; both dialogs close this screen.
     */
    private void fetchRechargeHistory() {

        // Read once here and captured by the getHeaders override below, so every send of this
        // request, retries included, uses the same token.
        String token = SessionManager.getToken( this );

        Request< JSONObject > historyRequest = new JsonObjectRequest(
                Request.Method.GET ,
                "https://api.topup.example/api/recarga/history" ,
                null ,
                new Response.Listener< JSONObject >( ) {
                    @Override
                    public void onResponse( JSONObject response ) {

                            Log.d( "HistoryActivity" , "onResponse: " + response );

                            try {
                                // getBoolean throws JSONException when success is missing or not a
                                // boolean, which ends in the catch below.
                                boolean status = response.getBoolean( "success" );

                                if ( status ) {

                                    // isNull is true both for a missing data key and for an
                                    // explicit JSON null, and both cases take the empty branch.
                                    if ( !response.isNull( "data" ) ) {

                                        JSONArray array = response.getJSONArray( "data" );

                                        if ( array.length() > 0 ) {

                                            // A new list for each response. Because setPackageName
                                            // scans it, an item can only copy a name from
                                            // recharges earlier in the same response.
                                            list = new ArrayList<>( );

                                            for ( int i = 0; i < array.length(); i++ ) {

                                                JSONObject object = array.getJSONObject( i );
                                                // Each element is turned back into a string and
                                                // mapped to Recharge by Gson, which by default
                                                // ignores fields the class does not declare.
                                                Recharge recharge = new Gson().fromJson( object.toString() , Recharge.class );

                                                Log.d( "HistoryActivity" , "onResponse: " + object.toString() );

                                                // Called before add, so the first loop in
                                                // setPackageName cannot match rec against itself.
                                                setPackageName( recharge );

                                                list.add( recharge );
                                            }

                                            // The activity is passed twice: as the adapter's
                                            // context and as its RechargeChoiceCallback.
                                            adapter = new HistoryAdapter( HistoryActivity.this , list , HistoryActivity.this );
                                            recyclerView.setAdapter( adapter );

                                            // Dismissed only after the adapter is set, so the list
                                            // is already in place when the dialog goes away.
                                            if ( loadingDialog != null && loadingDialog.isShowing() ) loadingDialog.dismiss();
                                        }
                                        else {
                                            Log.d( "HistoryActivity" , "onResponse: CARD LIST EMPTY" );
                                            // An empty adapter is still installed behind the empty
                                            // dialog.
                                            adapter = new HistoryAdapter( HistoryActivity.this , new ArrayList< > ( ) , HistoryActivity.this );
                                            recyclerView.setAdapter( adapter );

                                            if ( loadingDialog != null && loadingDialog.isShowing() ) loadingDialog.dismiss();
                                            // Accepting the empty dialog finishes this activity.
                                            showEmptyDialog();
                                        }
                                    }
                                    else {

                                        Log.d( "HistoryActivity" , "onResponse: CARD LIST EMPTY" );
                                        adapter = new HistoryAdapter( HistoryActivity.this , new ArrayList< > ( ) , HistoryActivity.this );
                                        recyclerView.setAdapter( adapter );

                                        if ( loadingDialog != null && loadingDialog.isShowing() ) loadingDialog.dismiss();
                                        showEmptyDialog();
                                    }
                                }
                                else {
                                    // A false success flag reports code 861 and closes the screen
                                    // through the error dialog.
                                    ErrorReporter.reportErrorCode( "HistoryActivity" , 861 );
                                    showErrorDialog( "status success = false" );
                                }
                            }  catch ( JSONException e ) {
                                // A malformed field in any element, including a later one, ends
                                // parsing for the whole response, so no adapter is set.
                                ErrorReporter.reportJsonError( "HistoryActivity", e );
                                showErrorDialog( "JSONEXCEPTION" );
                            }
                    }
                } ,
                    new Response.ErrorListener( ){

                    @Override
                    public void onErrorResponse( VolleyError error ) {
                        // Covers network failures and HTTP error responses: code 881 is reported,
                        // then the loading dialog is replaced by the error dialog.
                        ErrorReporter.reportVolleyError( "HistoryActivity", error, 881 );
                        if ( loadingDialog != null && loadingDialog.isShowing() ) loadingDialog.dismiss();
                        showErrorDialog( "Error de conexión" );
                    }
                }
        ) {

            @Override
            public Map< String , String> getHeaders() {

                HashMap < String, String > params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Content-Type", "application/json");
                params.put("Authorization", "Bearer " + token );

                return params;
            }
        };

        // The arguments are the initial timeout in milliseconds, the number of retries and the
        // backoff multiplier: here a 0 timeout, one retry and Volley's default multiplier.
        historyRequest.setRetryPolicy( new DefaultRetryPolicy(
                0, /*timeout*/
                1, /*maxNumRetries*/
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        );

        // Queued on the shared queue from RequestQueueHolder. Volley delivers the listeners later
        // on the main thread, after onCreate has returned.
        RequestQueueHolder.getInstance(this)
                .addToRequestQueue(historyRequest);
    }

    /**
     * Sets rec's name from the first match on pack id, in this order: recharges already in the
     * list, then dataPacks, then airtimeOffers. With no match the name stays as parsed from the
     * server.
     */
    private void setPackageName( Recharge rec ) {

        for ( Recharge item : list ) {

            // Ids are compared as integers, so packid strings such as "012" and "12" match. For a
            // response with two recharges of pack 12, the first gets its name from dataPacks and
            // the second copies it here from the first.
            if ( Integer.parseInt( rec.getPackid() ) == Integer.parseInt( item.getPackid() ) ) {
                rec.setName( item.getName() );
                return ;
            }
        }

        // Data packs are searched before airtime offers, so an id present in both lists takes the
        // data pack's nombre.
        for ( Offer offer : dataPacks ) {

            Log.d( "HistoryActivity" , "setPackageName: " + offer.getNombre() );
            if ( offer.getId() == Integer.parseInt( rec.getPackid() ) ) {
                rec.setName( offer.getNombre() );
                return;
            }
        }

        for ( Offer offer : airtimeOffers ) {

            if ( offer.getId() == Integer.parseInt( rec.getPackid() ) ) {
                rec.setName( offer.getNombre() );
                return;
            }
        }
    }

    @Override
    public void onRechargeChosen( int pack_id , long created ) {

    // Primero verifica que tenga los dos premisos, si no los tiene muestra el activity de obtencion de permisos
    // al terminar se ejecuta esta misma funcion con los datos de id como del creation date
        if ( !PermissionChecker.hasUsageStatsPermission( this ) || !PermissionChecker.hasPhoneStatePermission( this ) ) {

            Intent intent = new Intent( this , PermissionActivity.class );
            intent.putExtra( "packId" , pack_id );
            intent.putExtra( "created" , created );
            permissionLauncher.launch( intent );
            return ;
        }

        // Reached only once both permissions are held. A null result means no stored pack carries
        // this id.
        PlanInfo config = findPackConfig( pack_id );

        if (config != null ) {

            showConfigDialog( config , created );
        }
        else {

            // configuringDialog exists only after a Configurar tap in showConfigDialog. The null
            // check covers a first choice made before any configuration.
            if ( configuringDialog != null ) {
                configuringDialog.dismiss();
            }
            // Reports code 885 and shows the user a titled error dialog through ErrorReporter.
            ErrorReporter.showErrorDialog( this , "HistoryActivity" , 885 , "Lo sentimos :(" , "Esta recarga no puede ser configurada, no corresponde a ningún paquete" );
        }
    }

    @Override
    public void onChooseRecharge() {

    }

    /**
     * Builds a confirmation dialog with the pack's name, data limit and free packages. Nothing is
     * stored unless the user taps Configurar.
     */
    private void showConfigDialog( PlanInfo planInfo , long created ) {

        View view = LayoutInflater.from( this )
                .inflate( R.layout.item_config_usage_dialog , null );

        TextView name = view.findViewById( R.id.pack_name );
        TextView limit = view.findViewById( R.id.limit_internet );
        RecyclerView freePackList = view.findViewById( R.id.recyclerview );

        // The free packages are listed through FreePackAdapter in the dialog's own RecyclerView,
        // separate from the activity's list.
        FreePackAdapter pAdapter = new FreePackAdapter( this , planInfo.getFreePackages() );
        freePackList.setLayoutManager( new LinearLayoutManager( this ) );
        freePackList.setAdapter( pAdapter );

        name.setText( planInfo.getName() );
        // nav_limit is multiplied by the MB factor to get the raw amount, which DataUnit.format
        // turns back into readable text.
        limit.setText( DataUnit.format( planInfo.getNav_limit() * DataUnit.MB.getFactor() ) );

        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( "Deseas configurar:" );
        builder.setView( view );
        builder.setPositiveButton( "Configurar" , new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog , int which ) {

                // Shown and then dismissed within the same click handler, because all of the work
                // below runs synchronously on the main thread.
                configuringDialog = new AlertDialog.Builder( HistoryActivity.this )
                        .setMessage( "Configurando recarga..." )
                        .setCancelable( false )
                        .show();

                PrepaidPlan plan = new PrepaidPlan();
                plan.setCarrier( planInfo.getCarrier() );
                // The same raw amount the dialog displays: nav_limit times DataUnit.MB's factor.
                plan.setRaw_data_amount( planInfo.getNav_limit() * DataUnit.MB.getFactor()  );
                plan.setDays( planInfo.getDays() );

                // End date is the creation time plus the pack's days, moved to 23:59 of that day.
                // For a recharge made at 10:15:30 on day D with 30 days, the end is day D+30 at
                // 23:59:30, because seconds and milliseconds keep their original values.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis( created );
                calendar.add( Calendar.DATE , planInfo.getDays() );
                calendar.set( Calendar.HOUR_OF_DAY , 23 );
                calendar.set( Calendar.MINUTE , 59 );
                long end = calendar.getTimeInMillis();

                plan.setStart_date( created );
                plan.setEnd_date( end );

                Gson gson = new Gson();
                // The free packages are stored as a JSON string inside the plan rather than as a
                // nested list.
                plan.setFree_apps( gson.toJson( planInfo.getFreePackages() ) );

                String packConfig = gson.toJson( planInfo );
                String planConfig = gson.toJson( plan );

                // Both values are serialized with the same Gson instance: the plan goes to the
                // tracked-plan slot and the PlanInfo to the package-config slot.
                DataPrefs.setTrackedPlan( HistoryActivity.this , planConfig );
                DataPrefs.setPackageConfig( HistoryActivity.this , packConfig );

                if ( configuringDialog != null && configuringDialog.isShowing() ) configuringDialog.dismiss();
                Toast.makeText( HistoryActivity.this , "Recarga configurada" , Toast.LENGTH_SHORT ).show();
            }
        } );
        builder.setNegativeButton( "Cancelar" , new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog , int which ) {
                dialog.cancel();
            }
        } );
        builder.show();
    }

    /**
     * Non-cancelable, so the user cannot dismiss it; only the response and error handlers close
     * it.
     */
    private void showLoadingDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setMessage( "Obteniendo historial de recargas..." );
        builder.setCancelable( false );

        loadingDialog = builder.show();
    }

    /**
     * Non-cancelable, with a single button that also finishes the activity, so an empty history
     * always leads out of this screen.
     */
    private void showEmptyDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( "Historial vacío" );
        builder.setMessage( "No existe ninguna recarga hasta el momento" );
        builder.setCancelable( false );
        builder.setNeutralButton( "Entendido" , new DialogInterface.OnClickListener() {

            @Override
            public void onClick( DialogInterface dialog , int which ) {

                dialog.dismiss();
                finish();
            }
        } );

        builder.show();
    }

    private void showErrorDialog( String description ) {

        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( "Error en la consulta" );
        // The caller's short description is appended to a fixed message. Like the empty dialog,
        // its only button finishes the activity.
        builder.setMessage( "Ocurrió un error el obtener el historial de recargas: " + description );
        builder.setCancelable( false );
        builder.setNeutralButton( "Entendido" , new DialogInterface.OnClickListener() {

            @Override
            public void onClick( DialogInterface dialog , int which ) {

                dialog.dismiss();
                finish();
            }
        } );

        builder.show();
    }
}
