/*
 * Welcome screen. The start button clears the first-run flag and opens NeoMainActivity in a fresh
 * task. The terms text opens the privacy address from resources in an external viewer.
 */
package draletro.recarga.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import draletro.recarga.R;

public class IntroActivity extends AppCompatActivity
{
	
	private void onStartClicked( View view )
	{
		SharedPreferences prefs = getSharedPreferences( "sp_my_sh_pr_86" , MODE_PRIVATE );
		// apply saves the flag in the background without blocking the click.
		prefs.edit().putBoolean( "sp_fst_run" , false ).apply();
		
		Intent intent = new Intent( this , NeoMainActivity.class );
		// NEW_TASK together with CLEAR_TASK removes this screen and everything beneath it, so back
		// does not return to the intro.
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
		startActivity( intent );
	}
	
	private void onTermsClicked( View view )
	{
		String url = getString( R.string.privacy_url );
		try
		{
			Uri uri = Uri.parse( url );
			Intent intent = new Intent( Intent.ACTION_VIEW , uri );
			startActivity( intent );
		} catch ( ActivityNotFoundException e )
		{
			// Shown when no installed app can handle the view intent for the privacy address.
			Toast.makeText( this , R.string.privacy_app_not_found ,
					Toast.LENGTH_LONG ).show();
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_intro );
		
		MaterialButton button = findViewById( R.id.intro_start_btn );
		button.setOnClickListener( view -> {
			onStartClicked( view );
		} );
		
		TextView textView = findViewById( R.id.tv_terms );
		textView.setOnClickListener( view -> {
			onTermsClicked( view );
		} );
	}
}
