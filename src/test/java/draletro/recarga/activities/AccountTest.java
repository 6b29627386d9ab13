/*
 * Robolectric tests of the app's account flows against a local backend server: first launch
 * through the intro to login, sign-up, login and password recovery. setUp starts a BackendServer
 * whose accounts, sessions and recovery mails the tests inspect. The screens answer through alert
 * dialogs, so waitFor, dialogSaying and stillShowing poll the main looper and Robolectric's dialog
 * shadow. type fills an EditText by its view id.
 */
package draletro.recarga.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import backend.BackendServer;
import draletro.recarga.R;
import draletro.recarga.fragment.LoginFragment;
import draletro.recarga.support.SessionManager;

import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class AccountTest
{
	
	private BackendServer server;
	
	@Before
	public void setUp() throws Exception
	{
		server = BackendServer.start();
	}
	
	/**
	 * Runs up to 500 rounds, each running due main-looper tasks and then sleeping 10 ms, about 5 s
	 * in all. The final assert fails the test if the condition never held.
	 */
	static void waitFor( BooleanSupplier condition ) throws InterruptedException
	{
		for ( int i = 0 ; i < 500 && !condition.getAsBoolean() ; i++ )
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep( 10 );
		}
		assertTrue( condition.getAsBoolean() );
	}
	
	/** Waits for a dialog showing the given text and returns it. */
	static AlertDialog dialogSaying( String text ) throws InterruptedException
	{
		// Only the latest dialog counts, and only while it shows a message view containing the
		// text. The dialog returned is whichever is latest once the wait ends.
		waitFor( () -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			if ( dialog == null || !dialog.isShowing() ) return false;
			TextView message = dialog.findViewById( android.R.id.message );
			return message != null && message.getText().toString().contains( text );
		} );
		return ( AlertDialog ) ShadowDialog.getLatestDialog();
	}
	
	/** Whether a dialog showing the given text is still up. */
	static boolean stillShowing( String text )
	{
		// Scans every dialog shown so far rather than only the latest, so an older dialog still on
		// screen is found.
		return ShadowDialog.getShownDialogs().stream().anyMatch( dialog -> dialog.isShowing() && dialog.findViewById( android.R.id.message ) != null
				&& ( ( TextView ) dialog.findViewById( android.R.id.message ) ).getText().toString().contains( text ) );
	}
	
	private static void type( Activity activity , int id , String text )
	{
		( ( EditText ) activity.findViewById( id ) ).setText( text );
	}
	
	@Test
	public void launchShowsIntroThenLogin()
	{
		Context app = RuntimeEnvironment.getApplication();
		Activity main = Robolectric.buildActivity( NeoMainActivity.class ).setup().get();
		// On first run, the main activity sends the user to the intro.
		assertEquals( IntroActivity.class.getName() , shadowOf( main ).getNextStartedActivity().getComponent().getClassName() );
		
		IntroActivity intro = Robolectric.buildActivity( IntroActivity.class ).setup().get();
		// The start button must clear the first-run flag and return to the main activity.
		intro.findViewById( R.id.intro_start_btn ).performClick();
		assertFalse( app.getSharedPreferences( "sp_my_sh_pr_86" , Context.MODE_PRIVATE ).getBoolean( "sp_fst_run" , true ) );
		assertEquals( NeoMainActivity.class.getName() , shadowOf( intro ).getNextStartedActivity().getComponent().getClassName() );
		
		// A second main launch, now past first run, opens login with validate set to true.
		main = Robolectric.buildActivity( NeoMainActivity.class ).setup().get();
		Intent login = shadowOf( main ).getNextStartedActivity();
		assertEquals( LoginActivity.class.getName() , login.getComponent().getClassName() );
		assertTrue( login.getBooleanExtra( "validate" , false ) );
	}
	
	@Test
	public void signUpCreatesAccountAndLeadsToLogin() throws Exception
	{
		LoginActivity activity = Robolectric.buildActivity( LoginActivity.class ).setup().get();
		// An eight-character password is refused with the mayor a 8 message, and no account
		// reaches the server.
		type( activity , R.id.et_email , "nueva@correo.example" );
		type( activity , R.id.et_password , "12345678" );
		type( activity , R.id.et_confirm_password , "12345678" );
		activity.findViewById( R.id.button_sign_up ).performClick();
		dialogSaying( "mayor a 8" ).getButton( DialogInterface.BUTTON_NEUTRAL ).performClick();
		assertFalse( server.accounts.containsKey( "nueva@correo.example" ) );
		
		// Nine characters pass. The account is created, and after the dialog's button the activity
		// shows the login fragment.
		type( activity , R.id.et_password , "123456789" );
		type( activity , R.id.et_confirm_password , "123456789" );
		activity.findViewById( R.id.button_sign_up ).performClick();
		dialogSaying( "La cuenta ha sido creada" ).getButton( DialogInterface.BUTTON_NEUTRAL ).performClick();
		// Runs what the button click posted before the fragment is checked.
		ShadowLooper.idleMainLooper();
		assertTrue( server.accounts.containsKey( "nueva@correo.example" ) );
		assertTrue( activity.getSupportFragmentManager().findFragmentById( R.id.fragment_container ) instanceof LoginFragment );
		
		// A fresh activity signing up the same email gets the Ya tienes una cuenta message.
		activity = Robolectric.buildActivity( LoginActivity.class ).setup().get();
		type( activity , R.id.et_email , "nueva@correo.example" );
		type( activity , R.id.et_password , "otra123456" );
		type( activity , R.id.et_confirm_password , "otra123456" );
		activity.findViewById( R.id.button_sign_up ).performClick();
		dialogSaying( "Ya tienes una cuenta" ).getButton( DialogInterface.BUTTON_NEUTRAL ).performClick();
		
		// an unreachable backend: the progress dialog goes and the error shows
		System.setProperty( "recarga.api.url" , "http://127.0.0.1:1" );
		// Port 1 on localhost does not answer, so the sign-up fails. The finally block calls
		// BackendServer.start again.
		try
		{
			activity.findViewById( R.id.button_sign_up ).performClick();
			dialogSaying( "Error en respuesta" );
			assertFalse( stillShowing( "Realizando proceso de registro" ) );
		} finally
		{
			BackendServer.start();
		}
	}
	
	@Test
	public void logInKeepsTokenAndAnswersOk() throws Exception
	{
		// Gives the server the email and password that the successful login below uses.
		server.tokenFor( "usuario@correo.example" , "secreto123" );
		Intent intent = new Intent( RuntimeEnvironment.getApplication() , LoginActivity.class ).putExtra( "validate" , true );
		LoginActivity activity = Robolectric.buildActivity( LoginActivity.class , intent ).setup().get();
		type( activity , R.id.et_email , "usuario@correo.example" );
		type( activity , R.id.et_password , "incorrecta1" );
		// A wrong password brings the incorrectos dialog. The correct one then finishes the
		// activity with RESULT_OK.
		activity.findViewById( R.id.button_login ).performClick();
		dialogSaying( "incorrectos" ).getButton( DialogInterface.BUTTON_NEUTRAL ).performClick();
		
		type( activity , R.id.et_password , "secreto123" );
		activity.findViewById( R.id.button_login ).performClick();
		waitFor( activity::isFinishing );
		assertEquals( Activity.RESULT_OK , shadowOf( activity ).getResultCode() );
		// The stored token must map on the server to a session for the same email, and the email
		// must be stored locally too.
		String token = SessionManager.getToken( activity );
		assertEquals( "usuario@correo.example" , server.sessions.get( token ).email );
		assertEquals( "usuario@correo.example" , SessionManager.getEmail( activity ) );
	}
	
	@Test
	public void forgotPasswordSendsRecoveryMail() throws Exception
	{
		server.tokenFor( "olvido@correo.example" , "secreto123" );
		Intent intent = new Intent( RuntimeEnvironment.getApplication() , LoginActivity.class ).putExtra( "validate" , true );
		LoginActivity login = Robolectric.buildActivity( LoginActivity.class , intent ).setup().get();
		// The forgot-password link starts ForgotPassActivity, and that started intent is reused to
		// build it.
		login.findViewById( R.id.tv_forgot_pass ).performClick();
		Intent forgot = shadowOf( login ).getNextStartedActivity();
		assertEquals( ForgotPassActivity.class.getName() , forgot.getComponent().getClassName() );
		
		ForgotPassActivity activity = Robolectric.buildActivity( ForgotPassActivity.class , forgot ).setup().get();
		// An address with no domain is refused as an invalid format, and the screen stays open.
		type( activity , R.id.et_email , "olvido@" );
		activity.findViewById( R.id.button_send ).performClick();
		dialogSaying( "Formato de correo inválido" ).getButton( DialogInterface.BUTTON_NEUTRAL ).performClick();
		assertFalse( activity.isFinishing() );
		
		// The spaces around the address are trimmed, so the server records the mail for the bare
		// address.
		type( activity , R.id.et_email , " olvido@correo.example " );
		activity.findViewById( R.id.button_send ).performClick();
		dialogSaying( "Se ha enviado el correo" ).getButton( DialogInterface.BUTTON_NEUTRAL ).performClick();
		// Runs what the dialog button posted so the activity can finish with RESULT_OK.
		ShadowLooper.idleMainLooper();
		assertTrue( activity.isFinishing() );
		assertEquals( Activity.RESULT_OK , shadowOf( activity ).getResultCode() );
		assertTrue( server.recoveryMails.contains( "olvido@correo.example" ) );
	}
}
