package draletro.recarga.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import draletro.recarga.R;
import draletro.recarga.support.SessionManager;

/**
 * Launcher and main screen. The first run shows the intro; without a session token the user
 * logs in first, and leaving the login closes the app.
 */
public class NeoMainActivity extends AppCompatActivity
{
	
	private static final int REQUEST_LOGIN = 85;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		if ( getSharedPreferences( "sp_my_sh_pr_86" , MODE_PRIVATE ).getBoolean( "sp_fst_run" , true ) )
		{
			startActivity( new Intent( this , IntroActivity.class ) );
			finish();
			return;
		}
		setContentView( R.layout.activity_main );
		if ( SessionManager.getToken( this ) == null )
		{
			Intent intent = new Intent( this , LoginActivity.class );
			intent.putExtra( "validate" , true );
			startActivityForResult( intent , REQUEST_LOGIN );
		}
	}
	
	@Override
	protected void onActivityResult( int requestCode , int resultCode , Intent data )
	{
		super.onActivityResult( requestCode , resultCode , data );
		if ( requestCode == REQUEST_LOGIN && resultCode != RESULT_OK )
		{
			finish();
		}
	}
}
