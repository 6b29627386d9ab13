/*
 * Application entry point that prepares shared services at process start. onCreate stores the
 * application context in a static field, initializes Firebase if no Firebase app exists yet,
 * starts or stops the NetPerform SDK depending on a stored policy-acceptance flag, and then
 * registers the notification channel. The same object is the NetPerformStateListener handed to
 * NetPerformContext.start and stop, so SDK state changes come back here and are logged or reported
 * to Crashlytics.
 */
package draletro.recarga;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformStateListener;
import com.ixvoza.netperform.runtime.NetPerformService;

import e.a.a;

import java.util.Arrays;

public class App extends Application implements NetPerformStateListener {

    /**
     * Assigned in onCreate before initNetPerformSdk runs; initNetPerformSdk reads it, so calling
     * that method earlier would pass null to the SDK.
     */
    private static Context appContext;

    /**
     * Only on API 26 (O) and above, where notifications need a channel; on older devices nothing
     * is created. Notifications posted to "plan_end_notif_id" depend on this id matching.
     */
    private void createPlanEndChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("plan_end_notif_id",name,importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void initNetPerformSdk() {
        // The SDK only runs after the user has accepted the policy, recorded under "sp_pol_acc" in
        // this private preferences file; a missing key counts as not accepted.
        SharedPreferences sharedPref = getSharedPreferences("sp_my_sh_pr_86",Context.MODE_PRIVATE);
        boolean accepted_pol = sharedPref.getBoolean("sp_pol_acc", false);
        if(accepted_pol){
            try{
                NetPerformContext netPerformContext = new NetPerformContext(appContext, "netperform_android_2021033101_lzsdk_ext_v710.cfg");
                // Only debuggable builds log which permissions the SDK still needs.
                if ((0 != (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))){
                    Log.d("App", "initTreconeSdk: "+Arrays.toString(NetPerformContext.Permissions.getRequiredPermissionsNotGranted()));
                }
                netPerformContext.init();
                // Passing this registers the callbacks below as the SDK state listener.
                NetPerformContext.start(this);
                NetPerformService.start(appContext, NetPerformService.class);
            }catch (final Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e("App", "initTreconeSdk: "+e.getMessage());
            }

        }else{
            // When the policy is not accepted, data collection that is already running is stopped,
            // again with this as listener.
            if(NetPerformContext.isDataCollectionActive()){
                NetPerformContext.stop(this);
            }
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize a bundled library with the application context
        a.a(getApplicationContext());
        appContext = getApplicationContext();
        // The guard keeps Firebase from being initialized a second time if it was already set up.
        if (FirebaseApp.getApps(appContext).isEmpty()) {
            FirebaseApp.initializeApp(appContext);
        }
        // register NetPerfrom SDK if the user already accept privacy policy
        initNetPerformSdk();
        createPlanEndChannel();

    }

    @Override
    public void onStarted() {
        Log.i("App", "onStarted: ");
    }

    @Override
    public void onPersonalizedStarted() {

    }

    @Override
    public void onPersonalizationUpdated() {

    }

    @Override
    public void onStopped() {
        Log.i("App", "onStopped: ");
        // A stop is recorded as a non-fatal exception so it shows up in Crashlytics reports.
        FirebaseCrashlytics.getInstance().recordException(new Exception("SDK stopped"));

    }

    @Override
    public void onPersonalizedStopped() {

    }

    @Override
    public void onError(Error error) {
        // reportar error con Name() y ordinal() eg.:
        FirebaseCrashlytics.getInstance().log("Name: "+error.name() +"Ordinal: "+error.ordinal());
    }
}
