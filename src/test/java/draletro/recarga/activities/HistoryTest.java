/*
 * Robolectric tests of the recharge history, the usage-plan configuration it leads to, the
 * permission screen in between, and the usage screen that reads the saved plan. Recharges are
 * created by POSTing to a BackendServer started per test, so the history screen fetches them just
 * as the app would. Two shadows replace the platform's network statistics with the fixed TRAFFIC
 * table. ShadowStatsManager answers the device total by summing the table, and it hands out
 * NetworkStats objects whose ShadowStats walk the table row by row. As a result, the usage figures
 * in the assertions follow directly from those numbers.
 */
package draletro.recarga.activities;

import static draletro.recarga.activities.AccountTest.dialogSaying;
import static draletro.recarga.activities.AccountTest.stillShowing;
import static draletro.recarga.activities.AccountTest.waitFor;
import static draletro.recarga.activities.RechargeFlowTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.INetworkStatsService;
import android.net.NetworkTemplate;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;
import draletro.recarga.R;
import draletro.recarga.controller.PlanController;
import draletro.recarga.fragment.HistoryDialogFragment;
import draletro.recarga.model.usage.PrepaidPlan;
import draletro.recarga.ui.usage.UsageFragment;
import draletro.recarga.ui.usage.UsageFragment2;
import draletro.recarga.support.SessionManager;
import draletro.recarga.support.units.DataUnit;

@RunWith( RobolectricTestRunner.class )
@Config( shadows = { HistoryTest.ShadowStatsManager.class , HistoryTest.ShadowStats.class } )
public class HistoryTest
{
	
	/** Mobile traffic per uid {uid, rx, tx}, as the platform's NetworkStatsManager would count it. */
	static final long[][] TRAFFIC = { { 10123 , 100L << 20 , 0 } , { 10124 , 300L << 20 , 100L << 20 } };
	
	// Registered for every test in the class through @Config. The usage test also installs an
	// instance as a system service so that the app receives it.
	@Implements( NetworkStatsManager.class )
	public static class ShadowStatsManager
	{
		@Implementation
		protected NetworkStats querySummary( int type , String subscriberId , long start , long end )
		{
			// Builds a NetworkStats through its six-argument constructor, which ShadowStats turns
			// into a no-op, so the null arguments are never touched. Type and subscriber id are
			// ignored, and every query sees the same table.
			return Shadow.newInstance( NetworkStats.class , new Class< ? >[] { Context.class , NetworkTemplate.class , int.class , long.class , long.class , INetworkStatsService.class } ,
					new Object[] { null , null , 0 , start , end , null } );
		}
		
		@Implementation
		protected NetworkStats.Bucket querySummaryForDevice( int type , String subscriberId , long start , long end )
		{
			// A new Bucket starts at zero and each uid's bytes are added to it: rx 100 + 300 = 400
			// MiB and tx 0 + 100 = 100 MiB, so 500 MiB for the device. The fields are private,
			// hence ReflectionHelpers.
			NetworkStats.Bucket bucket = new NetworkStats.Bucket();
			for ( long[] t : TRAFFIC )
			{
				ReflectionHelpers.setField( bucket , "mRxBytes" , bucket.getRxBytes() + t[ 1 ] );
				ReflectionHelpers.setField( bucket , "mTxBytes" , bucket.getTxBytes() + t[ 2 ] );
			}
			return bucket;
		}
	}
	
	@Implements( NetworkStats.class )
	public static class ShadowStats
	{
		/**
		 * Row cursor into TRAFFIC. Each NetworkStats from querySummary is a new object with its
		 * own shadow, so every summary starts at row 0.
		 */
		private int next;
		
		@Implementation
		protected void __constructor__( Context context , NetworkTemplate template , int flags , long start , long end , INetworkStatsService service )
		{
		}
		
		@Implementation
		protected boolean hasNextBucket()
		{
			return next < TRAFFIC.length;
		}
		
		@Implementation
		protected boolean getNextBucket( NetworkStats.Bucket bucket )
		{
			// Copies one row into the caller's bucket and advances. Callers must check
			// hasNextBucket first, because past the last row the array index is out of bounds.
			long[] t = TRAFFIC[ next++ ];
			ReflectionHelpers.setField( bucket , "mUid" , ( int ) t[ 0 ] );
			ReflectionHelpers.setField( bucket , "mRxBytes" , t[ 1 ] );
			ReflectionHelpers.setField( bucket , "mTxBytes" , t[ 2 ] );
			return true;
		}
		
		@Implementation
		protected void close()
		{
		}
	}
	
	private BackendServer server;
	private Context app;
	
	@Before
	public void setUp() throws Exception
	{
		server = BackendServer.start();
		app = RuntimeEnvironment.getApplication();
	}
	
	private String logIn( String email ) throws Exception
	{
		String token = server.tokenFor( email , "secreto123" );
		SessionManager.saveSession( app , token , email );
		// Each logged-in account gets an active card c1, which is the card the recharge body
		// names.
		server.accounts.get( email ).cards.put( "c1" , new JSONObject( "{cardid:c1,status:active,number:'4111111111111111',type:VISA}" ) );
		return token;
	}
	
	/** A recharge made through the replacement's recharge endpoint. */
	private void recharge( String token , int packId , String typeId ) throws Exception
	{
		// The base URL comes from the recarga.api.url system property. The Bearer token is the one
		// tokenFor issued for this account.
		HttpURLConnection http = ( HttpURLConnection ) new URL( System.getProperty( "recarga.api.url" ) + "/api/recarga" ).openConnection();
		http.setRequestMethod( "POST" );
		http.setDoOutput( true );
		http.setRequestProperty( "Authorization" , "Bearer " + token );
		// The body is written and the stream closed before getResponseCode. The 200 check fails
		// the test at once if the server refuses the recharge.
		try ( OutputStream out = http.getOutputStream() )
		{
			out.write( new JSONObject().put( "phone" , "5512345678" ).put( "packid" , String.valueOf( packId ) ).put( "typeid" , typeId )
					.put( "cardid" , "c1" ).put( "latitude" , "19.4" ).put( "days" , 20 ).toString().getBytes( StandardCharsets.UTF_8 ) );
		}
		assertEquals( 200 , http.getResponseCode() );
	}
	
	@Test
	public void historyListsRechargesAndConfiguresDataPack() throws Exception
	{
		String token = logIn( "historial@correo.example" );
		// Pack 101 as SIN_LIMITE and pack 121 as TAE. The list is expected to show them in this
		// order.
		recharge( token , 101 , "SIN_LIMITE" );
		recharge( token , 121 , "TAE" );
		HistoryActivity activity = Robolectric.buildActivity( HistoryActivity.class ).setup().get();
		RecyclerView list = activity.findViewById( R.id.recyclerview );
		View data = row( list , 0 );
		assertEquals( "Amigo Sin Límite 100" , ( ( TextView ) data.findViewById( R.id.recarga_pack_name ) ).getText().toString() );
		assertEquals( "Tiempo Aire $20" , ( ( TextView ) row( list , 1 ).findViewById( R.id.recarga_pack_name ) ).getText().toString() );
		
		row( list , 1 ).findViewById( R.id.usage_history_config_btn ).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals( "CONFIGURAR CONSUMO" , shadowOf( org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() ).getTitle().toString() );
		
		// On the data row, with neither phone-state permission nor usage access, the button sends
		// the user to PermissionActivity.
		data.findViewById( R.id.usage_history_config_btn ).performClick();
		Intent permission = shadowOf( activity ).getNextStartedActivity();
		assertEquals( PermissionActivity.class.getName() , permission.getComponent().getClassName() );
		
		shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.READ_PHONE_STATE );
		shadowOf( ( AppOpsManager ) app.getSystemService( Context.APP_OPS_SERVICE ) )
				.setMode( AppOpsManager.OPSTR_GET_USAGE_STATS , Process.myUid() , app.getPackageName() , AppOpsManager.MODE_ALLOWED );
		// With both granted, the same button opens a dialog whose positive button saves the plan
		// that PlanController then reads back.
		data.findViewById( R.id.usage_history_config_btn ).performClick();
		ShadowLooper.idleMainLooper();
		( ( androidx.appcompat.app.AlertDialog ) org.robolectric.shadows.ShadowDialog.getLatestDialog() ).getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		ShadowLooper.idleMainLooper();
		PrepaidPlan plan = new PlanController( app ).getCurrentPlan();
		// Pack 101 is expected to give 2048 MB in raw units, on carrier TELCEL.
		assertEquals( 2048 * DataUnit.MB.getFactor() , plan.getRaw_data_amount() );
		assertEquals( "TELCEL" , plan.getCarrier() );
		// 19 days is 1,641,600,000 ms. The recharge body sent days 20, and the plan's end must lie
		// past that mark.
		assertTrue( plan.getEnd_date() > plan.getStart_date() + 19 * 24 * 3600 * 1000L );
	}
	
	// Grants both things the usage screens check: READ_PHONE_STATE, and the GET_USAGE_STATS app-op
	// for this uid and package.
	private void grantUsage()
	{
		shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.READ_PHONE_STATE );
		shadowOf( ( AppOpsManager ) app.getSystemService( Context.APP_OPS_SERVICE ) )
				.setMode( AppOpsManager.OPSTR_GET_USAGE_STATS , Process.myUid() , app.getPackageName() , AppOpsManager.MODE_ALLOWED );
	}
	
	@Test
	public void usageScreenConfiguresChosenRechargeAndShowsItsUsage() throws Exception
	{
		recharge( logIn( "consumo@correo.example" ) , 101 , "SIN_LIMITE" );
		grantUsage();
		// commit writes synchronously, so the value is stored before NeoMainActivity is built.
		app.getSharedPreferences( "sp_my_sh_pr_86" , Context.MODE_PRIVATE ).edit().putBoolean( "sp_fst_run" , false ).commit();
		NeoMainActivity main = Robolectric.buildActivity( NeoMainActivity.class ).setup().get();
		shadowOf( main ).clickMenuItem( R.id.menu_usage );
		ShadowLooper.idleMainLooper();
		// With no plan configured yet, the usage menu shows UsageFragment2. Its config button
		// opens the history chooser tagged history.
		UsageFragment2 sample = ( UsageFragment2 ) main.getSupportFragmentManager().findFragmentById( R.id.fragment_container );
		sample.requireView().findViewById( R.id.usage_config_button ).performClick();
		waitFor( () -> main.getSupportFragmentManager().findFragmentByTag( "history" ) != null );
		HistoryDialogFragment choice = ( HistoryDialogFragment ) main.getSupportFragmentManager().findFragmentByTag( "history" );
		row( choice.getDialog().findViewById( R.id.recyclerview ) , 0 ).findViewById( R.id.usage_history_config_btn ).performClick();
		// The row's button starts an activity. Its intent is replayed into a HistoryActivity,
		// whose dialog is then confirmed to save the plan.
		Intent configure = shadowOf( main ).getNextStartedActivity();
		
		Robolectric.buildActivity( HistoryActivity.class , configure ).setup();
		ShadowLooper.idleMainLooper();
		( ( androidx.appcompat.app.AlertDialog ) org.robolectric.shadows.ShadowDialog.getLatestDialog() ).getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		ShadowLooper.idleMainLooper();
		
		// com.whatsapp is installed and given uid 10123, while uid 10124 maps to another package,
		// so the usage screen can attribute TRAFFIC rows to apps.
		PackageInfo whatsapp = new PackageInfo();
		whatsapp.packageName = "com.whatsapp";
		shadowOf( app.getPackageManager() ).installPackage( whatsapp );
		shadowOf( app.getPackageManager() ).setNameForUid( 10123 , "com.whatsapp" );
		shadowOf( app.getPackageManager() ).setNameForUid( 10124 , "com.example.video" );
		// Set on main's base context, so system-service lookups through main return the shadowed
		// manager.
		Shadow.< ShadowContextImpl >extract( main.getBaseContext() ).setSystemService( Context.NETWORK_STATS_SERVICE , Shadow.newInstanceOf( NetworkStatsManager.class ) );
		// Now that a plan exists, opening usage again shows UsageFragment.
		shadowOf( main ).clickMenuItem( R.id.menu_usage );
		ShadowLooper.idleMainLooper();
		UsageFragment usage = ( UsageFragment ) main.getSupportFragmentManager().findFragmentById( R.id.fragment_container );
		RecyclerView list = usage.requireView().findViewById( R.id.main_recycler );
		// 500 MB on the device, less WhatsApp's 100 MB free in the plan's unlimited group
		assertEquals( "400 MB" , ( ( TextView ) row( list , 0 ).findViewById( R.id.center_top ) ).getText().toString() );
		assertEquals( 3 , list.getAdapter().getItemCount() );
	}
	
	@Test
	public void permissionScreenFinishReturnsPack()
	{
		// packId and created are expected back unchanged in the result intent.
		Intent intent = new Intent( app , PermissionActivity.class ).putExtra( "packId" , 101 ).putExtra( "created" , 1234L );
		shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.READ_PHONE_STATE );
		// Usage access starts out ignored, so the finish button stays hidden even though phone
		// state is granted.
		shadowOf( ( AppOpsManager ) app.getSystemService( Context.APP_OPS_SERVICE ) )
				.setMode( AppOpsManager.OPSTR_GET_USAGE_STATS , Process.myUid() , app.getPackageName() , AppOpsManager.MODE_IGNORED );
		PermissionActivity activity = Robolectric.buildActivity( PermissionActivity.class , intent ).setup().get();
		View finish = activity.findViewById( R.id.permission_finish_button );
		assertEquals( View.GONE , finish.getVisibility() );
		
		activity.findViewById( R.id.usage_permission_button ).performClick();
		// The usage button only opens the system usage-access settings. The app-op is then allowed
		// by hand, as the user would do there.
		assertEquals( android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS , shadowOf( activity ).getNextStartedActivity().getAction() );
		shadowOf( ( AppOpsManager ) app.getSystemService( Context.APP_OPS_SERVICE ) )
				.setMode( AppOpsManager.OPSTR_GET_USAGE_STATS , Process.myUid() , app.getPackageName() , AppOpsManager.MODE_ALLOWED );
		// Tapping the phone button rechecks both grants and, with both present, reveals finish.
		activity.findViewById( R.id.phone_permission_button ).performClick();
		assertEquals( View.VISIBLE , finish.getVisibility() );
		finish.performClick();
		assertTrue( activity.isFinishing() );
		assertEquals( Activity.RESULT_OK , shadowOf( activity ).getResultCode() );
		assertEquals( 101 , shadowOf( activity ).getResultIntent().getIntExtra( "packId" , 0 ) );
		assertEquals( 1234L , shadowOf( activity ).getResultIntent().getLongExtra( "created" , 0 ) );
	}
	
	@Test
	public void emptyOrRefusedHistorySaysSoAndCloses() throws Exception
	{
		logIn( "vacio@correo.example" );
		HistoryActivity activity = Robolectric.buildActivity( HistoryActivity.class ).setup().get();
		// An account with a card but no recharges gets the empty-history dialog, whose neutral
		// button closes the screen.
		dialogSaying( "No existe ninguna recarga" ).getButton( DialogInterface.BUTTON_NEUTRAL ).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue( activity.isFinishing() );
		
		// a session the backend refuses: the loading dialog goes and the error shows
		SessionManager.saveSession( app , "caducado" , "vacio@correo.example" );
		HistoryActivity refused = Robolectric.buildActivity( HistoryActivity.class ).setup().get();
		dialogSaying( "Error de conexión" ).getButton( DialogInterface.BUTTON_NEUTRAL ).performClick();
		ShadowLooper.idleMainLooper();
		// The loading dialog must already be gone by the time the error is shown.
		assertFalse( stillShowing( "Obteniendo historial" ) );
		assertTrue( refused.isFinishing() );
	}
}
