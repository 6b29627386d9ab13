/*
 * Robolectric tests of the profile, settings and debug screens. With a saved session, the profile
 * rows must start their screens. Confirming the last row's dialog must finish the profile and
 * clear the token, so that the restarted main activity opens LoginActivity. The consent switch
 * must write its preference, and the debug screen must show a plan stored as JSON.
 */
package draletro.recarga.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import draletro.recarga.R;
import draletro.recarga.model.usage.PrepaidPlan;
import draletro.recarga.support.DataPrefs;
import draletro.recarga.support.SessionManager;

@RunWith( RobolectricTestRunner.class )
public class ProfileTest
{
	
	@Test
	@Config( qualifiers = "w360dp-h640dp" )
	public void rowsOpenTheirScreensAndLogoutEndsOnTheLogin() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		SessionManager.saveSession( app , "token" , "perfil@correo.example" );
		app.getSharedPreferences( "sp_my_sh_pr_86" , Context.MODE_PRIVATE ).edit().putBoolean( "sp_fst_run" , false ).commit();
		// Built, then paused and stopped as if covered by the profile; the controller is kept so
		// the activity can be restarted after logout.
		ActivityController< NeoMainActivity > main = Robolectric.buildActivity( NeoMainActivity.class ).setup().pause().stop();
		ProfileActivity activity = Robolectric.buildActivity( ProfileActivity.class ).setup().get();
		assertEquals( "perfil@correo.example" , ( ( TextView ) activity.findViewById( R.id.profile_email ) ).getText().toString() );
		RecyclerView rows = activity.findViewById( R.id.recyclerview );
		assertEquals( 6 , rows.getChildCount() );
		Class< ? >[] screens = { PayMethodActivity.class , HistoryActivity.class , SettingsActivity.class };
		for ( int i = 0 ; i < screens.length ; i++ )
		{
			// getNextStartedActivity removes the intent it returns, so each check sees only the
			// one started by this click.
			rows.getChildAt( i ).performClick();
			assertEquals( screens[ i ].getName() , shadowOf( activity ).getNextStartedActivity().getComponent().getClassName() );
		}
		
		// Row 5, the sixth and last, opens the dialog whose positive button logs out.
		rows.getChildAt( 5 ).performClick();
		( ( AlertDialog ) ShadowDialog.getLatestDialog() ).getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue( activity.isFinishing() );
		assertNull( SessionManager.getToken( app ) );
		main.restart().resume();
		assertEquals( LoginActivity.class.getName() , shadowOf( main.get() ).getNextStartedActivity().getComponent().getClassName() );
	}
	
	@Test
	public void settingsChangeConsent()
	{
		Context app = RuntimeEnvironment.getApplication();
		SettingsActivity activity = Robolectric.buildActivity( SettingsActivity.class ).setup().get();
		SwitchCompat consent = activity.findViewById( R.id.switch_consent );
		assertFalse( consent.isChecked() );
		// Turning the switch on must store true; because getBoolean defaults to false, a missing
		// key fails the check.
		consent.performClick();
		assertTrue( app.getSharedPreferences( "sp_my_sh_pr_86" , Context.MODE_PRIVATE ).getBoolean( "sp_pol_acc" , false ) );
	}
	
	@Test
	public void debugScreenShowsTheStoredPlan()
	{
		PrepaidPlan plan = new PrepaidPlan();
		plan.setCarrier( "TELCEL" );
		plan.setDays( 20 );
		// 2048 MiB in bytes, 2,147,483,648. Starting from 2048L keeps the product in long, since
		// it exceeds Integer.MAX_VALUE.
		plan.setRaw_data_amount( 2048L * 1024 * 1024 );
		plan.setStart_date( System.currentTimeMillis() );
		// End time just under five days ahead: 5 * 24 * 3600 * 1000L is 432,000,000 ms, less one
		// second; the screen must then show 5 days left.
		plan.setEnd_date( System.currentTimeMillis() + 5 * 24 * 3600 * 1000L - 1000 );
		DataPrefs.setTrackedPlan( RuntimeEnvironment.getApplication() , new Gson().toJson( plan ) );
		DebugActivity activity = Robolectric.buildActivity( DebugActivity.class ).setup().get();
		assertEquals( "TELCEL" , ( ( TextView ) activity.findViewById( R.id.carrier ) ).getText().toString() );
		assertEquals( "20" , ( ( TextView ) activity.findViewById( R.id.days ) ).getText().toString() );
		assertEquals( "5" , ( ( TextView ) activity.findViewById( R.id.days_left ) ).getText().toString() );
	}
}
