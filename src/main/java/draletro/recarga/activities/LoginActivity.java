/*
 * Hosts authentication in a single container that holds either SignUpFragment or LoginFragment.
 * The fragments are swapped with replace and never added to the back stack, so back leaves the
 * activity. The validate extra picks the opening fragment, and the fragments drive every later
 * switch through the LoginCallback methods. A successful login ends the activity with RESULT_OK
 * for its caller.
 */
package draletro.recarga.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import draletro.recarga.R;
import draletro.recarga.callback.LoginCallback;
import draletro.recarga.fragment.LoginFragment;
import draletro.recarga.fragment.SignUpFragment;

/**
 * Hosts the sign-up and login fragments and switches between them through LoginCallback events.
 */
public class LoginActivity extends AppCompatActivity implements LoginCallback
{
	
	private FragmentManager fragmentManager;
	
	@Override
	protected void onActivityResult( int requestCode , int resultCode , Intent data )
	{
		super.onActivityResult( requestCode , resultCode , data );
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_login );
		
		fragmentManager = getSupportFragmentManager();
		
		// validate true opens LoginFragment built with true. A missing extra defaults to false and
		// opens sign-up instead.
		if ( getIntent().getBooleanExtra( "validate" , false ) )
		{
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace( R.id.fragment_container , LoginFragment.newInstance( true ) );
			fragmentTransaction.commit();
		} else
		{
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace( R.id.fragment_container , SignUpFragment.newInstance() );
			fragmentTransaction.commit();
		}
	}
	
	private void openForgotPassword()
	{
		// Started for a result with request code 86. onActivityResult above only forwards to
		// super.
		startActivityForResult( new Intent( this , ForgotPassActivity.class ) , 86 );
	}
	
	@Override
	public void onLoggedIn()
	{
		// The caller sees RESULT_OK only here; leaving any other way returns the default canceled
		// result.
		setResult( Activity.RESULT_OK );
		finish();
	}
	
	@Override
	public void onAccountCreated()
	{
		// Same as onShowLogin: shows LoginFragment built with false.
		onShowLogin();
	}
	
	@Override
	public void onShowLogin()
	{
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace( R.id.fragment_container , LoginFragment.newInstance( false ) );
		fragmentTransaction.commit();
	}
	
	@Override
	public void onShowPrivacy()
	{
		Uri uri = Uri.parse( getString( R.string.privacy_url ) );
		Intent intent = new Intent( Intent.ACTION_VIEW , uri );
		startActivity( intent );
	}
	
	@Override
	public void onShowSignUp()
	{
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace( R.id.fragment_container , SignUpFragment.newInstance() );
		fragmentTransaction.commit();
	}
	
	@Override
	public void onForgotPassword()
	{
		openForgotPassword();
	}
}
