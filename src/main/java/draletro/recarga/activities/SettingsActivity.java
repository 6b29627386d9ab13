/*
 * Shows one switch that mirrors the boolean sp_pol_acc: it opens at the stored value, and each
 * toggle writes the new value back.
 */
package draletro.recarga.activities;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import draletro.recarga.R;

/**
 * The data-collection consent (sp_pol_acc), by which the app starts or stops the SDK when it
 * starts.
 */
public class SettingsActivity extends AppCompatActivity
{
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_settings );
		
		// The same preferences file holds AlarmScheduler's flag and DataPrefs' tracked plan.
		SharedPreferences prefs = getSharedPreferences( "sp_my_sh_pr_86" , MODE_PRIVATE );
		SwitchCompat consent = findViewById( R.id.switch_consent );
		// A missing value reads as false, so consent starts off until the user turns it on.
		consent.setChecked( prefs.getBoolean( "sp_pol_acc" , false ) );
		consent.setOnCheckedChangeListener( ( button , checked ) -> prefs.edit().putBoolean( "sp_pol_acc" , checked ).apply() );
	}
}
