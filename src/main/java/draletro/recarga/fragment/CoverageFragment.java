/*
 * Shows a coverage map for the device's last known location in a WebView, or a screen explaining
 * what is missing first. onCreateView checks, in order, an accepted-policy flag in shared
 * preferences, fine location permission, GPS and network, and inflates the layout for the first
 * check that fails. Only when all four pass is the map built and loaded from
 * FusedLocationProviderClient. Recovery steps are handed to the host through CoverageCallback:
 * reloading coverage, refused location and background location requests. On Android Q and later,
 * onResume also checks background location and toggles a banner that exists only in the map
 * layout.
 */
package draletro.recarga.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import androidx.core.content.ContextCompat;

import draletro.recarga.R;
import draletro.recarga.callback.CoverageCallback;
import draletro.recarga.support.MapsUrlHelper;
import draletro.recarga.support.PermissionChecker;

public class CoverageFragment extends Fragment {

    /**
     * context is the host activity taken in onCreate; mapView, progressBar and noBgLocationView
     * are set only when the map layout is inflated and stay null on every other screen.
     */
    private Context context;
    private WebView mapView;
    private ProgressBar progressBar;
    private TextView noBgLocationView;

    // Shared Preferences
    private SharedPreferences preferences;

    // Location
    private FusedLocationProviderClient locationClient;

    /**
     * Set in onAttach, before onCreate and onCreateView, so every click handler and permission
     * result can use it.
     */
    private CoverageCallback coverageListener;


    public CoverageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        // The same host that is cast here is also used as context in onCreate.
        super.onAttach(context);
        // The host must implement CoverageCallback; otherwise this cast throws
        // ClassCastException.
        coverageListener = (CoverageCallback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // The policy flag lives in this preferences file; hasAcceptedPolicy reads the key
        // "sp_pol_acc" and onPolicyAccepted writes it.
        preferences = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        locationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    @Override
    @SuppressLint("MissingPermission")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;
        // The nesting fixes the order of checks: policy, then permission, then GPS, then network.
        // The permission and policy screens share one layout but get different click handlers:
        // requesting location versus showing the policy dialog.
        if (hasAcceptedPolicy()) {
            if (hasFineLocationPermission()) {
                if (isGpsEnabled()) {
                    if (isNetworkAvailable()) {
                        view = inflater.inflate(R.layout.fragment_map_coverage,
                                container, false);
                        mapView = view.findViewById(R.id.frag_map_coverage_webview);
                        progressBar = view.findViewById(R.id.progress_bar);

                        noBgLocationView = view.findViewById(R.id.tv_no_bg_location);
                        noBgLocationView.setOnClickListener(v -> onNoBgLocationClick(v));

                        // The map page is loaded into this WebView with JavaScript turned on; the
                        // progress bar stays visible until onPageFinished or onReceivedError hides
                        // it.
                        mapView.getSettings().setJavaScriptEnabled(true);
                        mapView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                        mapView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                super.onReceivedError(view, errorCode, description, failingUrl);
                                progressBar.setVisibility(View.GONE);
                                // A failed load shows the WebView error code in a long toast.
                                Toast.makeText(context, "Error Code: " + errorCode, Toast.LENGTH_LONG).show();
                            }

                            // HTTP error responses are ignored, leaving the progress bar and page
                            // as the WebView shows them.
                            @Override
                            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                            }
                        });

                        // The location arrives asynchronously; onLocationReceived forwards it to
                        // loadCoverageMap, which retries while it is null.
                        locationClient.getLastLocation()
                                .addOnSuccessListener(location -> onLocationReceived(location));


                    } else {
                        view = inflater.inflate(R.layout.frag_map_coverage_no_network, container, false);
                        Button refreshButton = view.findViewById(R.id.frag_map_coverage_no_network_refresh_button);
                        refreshButton.setOnClickListener(v -> onRetryNetworkClick(v));
                    }
                } else {
                    view = inflater.inflate(R.layout.frag_map_coverage_no_gps, container, false);
                    Button button = view.findViewById(R.id.frag_map_coverage_no_network_refresh_button);
                    button.setOnClickListener(v -> onRetryGpsClick(v));
                }
            } else {
                view = inflater.inflate(R.layout.frag_map_coverage_no_location, container, false);
                Button button = view.findViewById(R.id.frag_map_coverage_no_location_button);
                button.setOnClickListener(v -> onRequestLocationClick(v));
            }
        } else {
            view = inflater.inflate(R.layout.frag_map_coverage_no_location, container, false);
            Button button = view.findViewById(R.id.frag_map_coverage_no_location_button);
            button.setOnClickListener(v -> onPolicyClick(v));
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // ACCESS_BACKGROUND_LOCATION exists from Android Q (API 29) on. The policy flag is not
        // checked here, and on screens without the banner setNoBgLocationVisible does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // For background locations
            if (hasFineLocationPermission() && isGpsEnabled() && isNetworkAvailable()) {
                checkBackgroundLocationPermission();
            }
        }
    }

    /**
     * Verifica el permiso de localizacion en segundo plano
     */
    private void checkBackgroundLocationPermission() {
        // If granted, the banner is hidden. Otherwise onBackgroundLocationRequested is called and the banner shown,
        // except that without a rationale it is shown only when PermissionChecker reports location
        // permission.
        int backgroundLocationPermission =
                ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        if (backgroundLocationPermission == PackageManager.PERMISSION_GRANTED) {
            setNoBgLocationVisible(false);
            Log.d("FragCoverage", "checkBackgroundLocationPermission: granted");
        } else {
            boolean shownRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            if (shownRationale) {
                coverageListener.onBackgroundLocationRequested();
                setNoBgLocationVisible(true);

                Log.d("FragCoverage", "checkBackgroundLocationPermission: rationale");
            } else {
                if (PermissionChecker.hasLocationPermission(context)) {
                    setNoBgLocationVisible(true);
                }
                coverageListener.onBackgroundLocationRequested();
                Log.d("FragCoverage", "checkBackgroundLocationPermission: request");
            }
        }
    }

    private void hideNoBgLocation() {
        setNoBgLocationVisible(false);
    }

    /**
     * A network that is only connecting also counts as available.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Only the GPS provider is checked. It is false when there is no LocationManager or when
     * isProviderEnabled throws IllegalArgumentException.
     */
    private boolean isGpsEnabled() {
        boolean gpsEnabled = false;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            try {
                gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return gpsEnabled;
    }

    /**
     * Below Android M (API 23) permissions are granted at install time, so this returns true there
     * without asking.
     */
    private boolean hasFineLocationPermission() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Defaults to false, so until the flag is written the policy screen is shown.
     */
    private boolean hasAcceptedPolicy() {
        return preferences.getBoolean("sp_pol_acc", false);
    }

    // Click listeners

    private void onNoBgLocationClick(View view) {
        // The banner asks for background location only where that permission exists, Android Q and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            coverageListener.onBackgroundLocationRequested();
        }
    }

    private void onLocationReceived(Location location) {
        loadCoverageMap(location);
    }

    /**
     * Neither retry rebuilds the view itself; the host is asked to reload coverage.
     */
    private void onRetryNetworkClick(View view) {
        coverageListener.onReloadCoverage();
    }

    private void onRetryGpsClick(View view) {
        coverageListener.onReloadCoverage();
    }

    private void onRequestLocationClick(View view) {
        requestFineLocation();
    }

    private void onPolicyClick(View view) {
        showPolicyDialog();
    }

    /**
     * The flag is saved with apply, which writes asynchronously, and the fine location request
     * follows straight away.
     */
    private void onPolicyAccepted(DialogInterface dialogInterface, int i) {
        preferences.edit()
                .putBoolean("sp_pol_acc", true)
                .apply();
        requestFineLocation();
    }

    @SuppressLint("MissingPermission")
    private void loadCoverageMap(Location location) {
        // A null location means none was available yet: the main thread is left free and the
        // location is asked for again two seconds later, repeating while the map is shown until a
        // non-null location arrives. Latitude and longitude are passed as strings with country "mx".
        if (location != null) {
            String lat = String.valueOf(location.getLatitude());
            String lon = String.valueOf(location.getLongitude());
            String country = "mx";
            String url = MapsUrlHelper.buildMapsUrl(lat, lon, country);
            mapView.loadUrl(url);
        } else {
            mapView.postDelayed(() -> locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    loadCoverageMap(location);
                }
            }), 2000);
        }
    }

    /**
     * The fragment's own requestPermissions is used, so the result comes back to this fragment's
     * onRequestPermissionsResult.
     */
    private void requestFineLocation() {
        // When a rationale is due, onLocationRefused is called instead of asking. Otherwise the
        // system dialog is shown with request code 87, which onRequestPermissionsResult handles.
        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            coverageListener.onLocationRefused();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    87);
        }
    }

    /**
     * Null-guarded because noBgLocationView is only found when the map layout was inflated.
     */
    private void setNoBgLocationVisible(boolean visible) {
        if (noBgLocationView != null) {
            if (!visible) {
                noBgLocationView.setVisibility(View.GONE);
            } else {
                noBgLocationView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The dialog can't be cancelled by back or outside taps; the user must press OK or cancel. The
     * content text gets LinkMovementMethod so links in it can be tapped. Cancel only dismisses,
     * leaving the flag unset, so the next tap shows the dialog again.
     */
    private void showPolicyDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context)
                .inflate(R.layout.activity_sdk, null, false);
        ((TextView) view.findViewById(R.id.content)).setMovementMethod(LinkMovementMethod.getInstance());
        dialog.setView(view);
        dialog.setCancelable(false)
                .setPositiveButton(R.string.ok, (dialogInterface, i) ->
                        onPolicyAccepted(dialogInterface, i))
                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 87: {
                // An empty grantResults means the request was interrupted and counts as denied.
                // For fine location, a grant calls onReloadCoverage and any denial calls
                // onLocationRefused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    coverageListener.onReloadCoverage();
                } else {
                    boolean shownRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
                    if (!shownRationale) {
                        coverageListener.onLocationRefused();

                    } else {
                        coverageListener.onLocationRefused();
                    }
                }
            }
            // Without this break, a code-87 result would fall through into the background-location
            // handling.
            break;
            case 86: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Code 86 is the background-location result: a grant hides the banner, and any
                    // denial calls onBackgroundLocationRequested.
                    hideNoBgLocation();
                } else {
                    boolean shownRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    if (!shownRationale) {
                        coverageListener.onBackgroundLocationRequested();

                    } else {
                        coverageListener.onBackgroundLocationRequested();
                    }
                }
            }
            break;
        }
    }

}
