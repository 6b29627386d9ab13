/*
 * Robolectric tests of the coverage map screen, opened from NeoMainActivity's menu. setUp fakes a
 * logged-in session, a finished first run, an enabled GPS provider with a fixed last location, and
 * a connected Wi-Fi network. Each test changes one of these (policy consent, network or location)
 * to drive the screen through its no-location, no-network or waiting state. It then checks that
 * the WebView ends up present, or loading a URL that carries the latitude. Permission results are
 * passed back by hand, because Robolectric records the request but does not answer it.
 */
package draletro.recarga.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import draletro.recarga.R;
import draletro.recarga.support.SessionManager;

@RunWith( RobolectricTestRunner.class )
public class CoverageTest
{
	
	private Application app;
	
	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// apply() writes in the background but updates the in-memory preferences at once, so the
		// activity built later already reads false.
		app.getSharedPreferences( "sp_my_sh_pr_86" , Context.MODE_PRIVATE ).edit().putBoolean( "sp_fst_run" , false ).apply();
		SessionManager.saveSession( app , "token" , "mapa@correo.example" );
		LocationManager lm = ( LocationManager ) app.getSystemService( Context.LOCATION_SERVICE );
		shadowOf( lm ).setProviderEnabled( LocationManager.GPS_PROVIDER , true );
		Location location = new Location( LocationManager.GPS_PROVIDER );
		// 19.4326 is the latitude the map URL is later checked for.
		location.setLatitude( 19.4326 );
		location.setLongitude( -99.1332 );
		location.setTime( System.currentTimeMillis() );
		ConnectivityManager cm = ( ConnectivityManager ) app.getSystemService( Context.CONNECTIVITY_SERVICE );
		shadowOf( cm ).setActiveNetworkInfo( ShadowNetworkInfo.newInstance( NetworkInfo.DetailedState.CONNECTED , ConnectivityManager.TYPE_WIFI , 0 , true , NetworkInfo.State.CONNECTED ) );
		// This last known location is the position the map loads. The third test removes it to
		// cover the waiting case.
		shadowOf( lm ).setLastKnownLocation( LocationManager.GPS_PROVIDER , location );
	}
	
	/**
	 * Idling the main looper lets the menu's fragment transaction run before the caller looks up
	 * views.
	 */
	private NeoMainActivity openCoverage()
	{
		NeoMainActivity activity = Robolectric.buildActivity( NeoMainActivity.class ).setup().get();
		shadowOf( activity ).clickMenuItem( R.id.menu_coverage );
		ShadowLooper.idleMainLooper();
		return activity;
	}
	
	@Test
	public void consentThenLocationShowsTheMap()
	{
		NeoMainActivity activity = openCoverage();
		activity.findViewById( R.id.frag_map_coverage_no_location_button ).performClick();
		( ( AlertDialog ) ShadowDialog.getLatestDialog() ).getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue( app.getSharedPreferences( "sp_my_sh_pr_86" , Context.MODE_PRIVATE ).getBoolean( "sp_pol_acc" , false ) );
		ShadowActivity.PermissionsRequest request = shadowOf( activity ).getLastRequestedPermission();
		assertEquals( Manifest.permission.ACCESS_FINE_LOCATION , request.requestedPermissions[ 0 ] );
		
		// Robolectric does not answer permission requests, so the grant is recorded and the
		// callback is invoked with the recorded request code.
		shadowOf( app ).grantPermissions( Manifest.permission.ACCESS_FINE_LOCATION );
		activity.onRequestPermissionsResult( request.requestCode , request.requestedPermissions , new int[]{ PackageManager.PERMISSION_GRANTED } );
		ShadowLooper.idleMainLooper();
		WebView map = activity.findViewById( R.id.frag_map_coverage_webview );
		assertNotNull( map );
		assertTrue( shadowOf( map ).getLastLoadedUrl().contains( "lat=19.4326" ) );
		// After the foreground grant, the screen goes on to ask for background location.
		assertEquals( Manifest.permission.ACCESS_BACKGROUND_LOCATION , shadowOf( activity ).getLastRequestedPermission().requestedPermissions[ 0 ] );
	}
	
	@Test
	public void withoutNetworkTheNoNetworkScreenShowsUntilRefreshed()
	{
		app.getSharedPreferences( "sp_my_sh_pr_86" , Context.MODE_PRIVATE ).edit().putBoolean( "sp_pol_acc" , true ).apply();
		shadowOf( app ).grantPermissions( Manifest.permission.ACCESS_FINE_LOCATION );
		ConnectivityManager cm = ( ConnectivityManager ) app.getSystemService( Context.CONNECTIVITY_SERVICE );
		// The connected network is kept so it can be restored once the screen has opened offline.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf( cm ).setActiveNetworkInfo( null );
		NeoMainActivity activity = openCoverage();
		shadowOf( cm ).setActiveNetworkInfo( network );
		// Refresh rechecks connectivity and, with the network back, brings in the map.
		activity.findViewById( R.id.frag_map_coverage_no_network_refresh_button ).performClick();
		assertNotNull( activity.findViewById( R.id.frag_map_coverage_webview ) );
	}
	
	@Test
	public void withoutALocationYetTheMapAsksAgainWithoutBlocking() throws Exception
	{
		app.getSharedPreferences( "sp_my_sh_pr_86" , Context.MODE_PRIVATE ).edit().putBoolean( "sp_pol_acc" , true ).apply();
		shadowOf( app ).grantPermissions( Manifest.permission.ACCESS_FINE_LOCATION );
		LocationManager lm = ( LocationManager ) app.getSystemService( Context.LOCATION_SERVICE );
		Location location = lm.getLastKnownLocation( LocationManager.GPS_PROVIDER );
		// Clearing the last location before the activity exists makes the coverage screen open
		// with no position.
		shadowOf( lm ).setLastKnownLocation( LocationManager.GPS_PROVIDER , null );
		NeoMainActivity activity = Robolectric.buildActivity( NeoMainActivity.class ).setup().get();
		// the location comes 1.5 s later, and the screen does not wait for it
		Thread later = new Thread( () -> {
			try { Thread.sleep( 1500 ); } catch ( InterruptedException e ) { }
			shadowOf( lm ).setLastKnownLocation( LocationManager.GPS_PROVIDER , location );
		} );
		later.start();
		shadowOf( activity ).clickMenuItem( R.id.menu_coverage );
		ShadowLooper.idleMainLooper();
		WebView map = activity.findViewById( R.id.frag_map_coverage_webview );
		// There is no URL yet: the map view is already shown without having waited for a position.
		assertNull( shadowOf( map ).getLastLoadedUrl() );
		// join guarantees the location is set. Advancing the looper clock by 2 s then runs the
		// callbacks the screen posted with a delay, and these pick the position up.
		later.join();
		ShadowLooper.idleMainLooper( 2 , TimeUnit.SECONDS );
		assertTrue( shadowOf( map ).getLastLoadedUrl().contains( "lat=19.4326" ) );
	}
}
