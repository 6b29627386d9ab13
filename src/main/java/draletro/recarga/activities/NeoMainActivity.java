/*
 * Hosts the recharge flow in a single fragment container and routes the callbacks of its
 * fragments. A RechargeRequest collects carrier, pack, phone number, card and email step by step.
 * It is saved across recreation and handed as the "model" argument to the confirmation and payment
 * fragments. Each step is pushed onto the back stack, while reset and payment clear it. The
 * options menu switches to the recharge, usage, coverage or profile screens, and the login, card
 * and history activities report back through onActivityResult.
 */
package draletro.recarga.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

import draletro.recarga.R;
import draletro.recarga.callback.CarrierCallback;
import draletro.recarga.callback.CoverageCallback;
import draletro.recarga.callback.PaymentCallback;
import draletro.recarga.callback.RechargeChoiceCallback;
import draletro.recarga.controller.PlanController;
import draletro.recarga.fragment.CarrierFragment;
import draletro.recarga.fragment.CompleteFragment;
import draletro.recarga.fragment.ConfirmationFragment;
import draletro.recarga.fragment.CoverageFragment;
import draletro.recarga.fragment.HistoryDialogFragment;
import draletro.recarga.fragment.PackListFragment;
import draletro.recarga.fragment.PackTypeFragment;
import draletro.recarga.fragment.PayTransactionFragment;
import draletro.recarga.fragment.PaymentMethodFragment;
import draletro.recarga.fragment.TelcelFragment;
import draletro.recarga.model.Card;
import draletro.recarga.model.Recharge;
import draletro.recarga.model.RechargeRequest;
import draletro.recarga.support.ApiRequest;
import draletro.recarga.support.ErrorReporter;
import draletro.recarga.support.RequestQueueHolder;
import draletro.recarga.support.SessionManager;
import draletro.recarga.ui.usage.UsageFragment;
import draletro.recarga.ui.usage.UsageFragment2;

/**
 * Launcher and main screen. The first run shows the intro; without a session token the user
 * logs in first, and leaving the login closes the app.
 */
public class NeoMainActivity extends AppCompatActivity implements CarrierCallback , PaymentCallback , RechargeChoiceCallback , CoverageCallback
{
	
	/**
	 * Request codes that tell the results of the login, card and history activities apart in
	 * onActivityResult.
	 */
	private static final int REQUEST_LOGIN = 85;
	private static final int REQUEST_CARD = 86;
	private static final int REQUEST_USAGE = 87;
	
	/** The recharge being chosen: carrier, pack, number, card. */
	private RechargeRequest request = new RechargeRequest();
	
	/**
	 * Cleared only when the coverage screen is opened from the menu, and set by the first
	 * permission request.
	 */
	private boolean backgroundLocationAsked;
	
	/**
	 * Stops onResume from launching the login a second time while the first one is still open.
	 */
	private boolean loginOpen;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// The flag defaults to true, so with nothing stored the intro opens and this activity
		// finishes before any layout is set; this class never writes the flag.
		if ( getSharedPreferences( "sp_my_sh_pr_86" , MODE_PRIVATE ).getBoolean( "sp_fst_run" , true ) )
		{
			startActivity( new Intent( this , IntroActivity.class ) );
			finish();
			return;
		}
		setContentView( R.layout.activity_main );
		// On a fresh start onReset builds the carrier screen. After recreation only the request is
		// restored, and the fragment manager restores the screens.
		if ( savedInstanceState == null )
		{
			onReset();
		}
		else
		{
			request = savedInstanceState.getParcelable( "model" );
		}
	}
	
	/** A user without a session (at launch, or back from logging out) logs in first. */
	@Override
	protected void onResume()
	{
		super.onResume();
		// The finishing check matters after a failed login: onActivityResult calls finish, and
		// onResume then runs with no token.
		if ( SessionManager.getToken( this ) == null && !loginOpen && !isFinishing() )
		{
			loginOpen = true;
			Intent intent = new Intent( this , LoginActivity.class );
			intent.putExtra( "validate" , true );
			startActivityForResult( intent , REQUEST_LOGIN );
		}
	}
	
	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		// Saved under the same "model" key that onCreate reads back.
		outState.putParcelable( "model" , request );
	}
	
	private void show( Fragment fragment )
	{
		// Each step is added to the back stack, so Back returns to the previous step.
		getSupportFragmentManager().beginTransaction().replace( R.id.fragment_container , fragment ).addToBackStack( null ).commit();
	}
	
	/** The usage screen, once a plan is stored; the sample dashboard before. */
	private void showUsage()
	{
		// A stored current plan selects UsageFragment; without one, UsageFragment2 is shown.
		show( new PlanController( this ).getCurrentPlan() != null ? new UsageFragment() : new UsageFragment2() );
	}
	
	private Fragment withModel( Fragment fragment )
	{
		// The current request is passed as the "model" argument, so the fragment sees the choices
		// made so far.
		Bundle args = new Bundle();
		args.putParcelable( "model" , request );
		fragment.setArguments( args );
		return fragment;
	}
	
	@Override
	public void onCarrierSelected( String carrierName , int carrierId )
	{
		request.setCarrier( carrierName );
		// Carrier id 1 gets its own fragment and id 3 a pack-type choice. Any other id goes
		// straight to the pack list with pack type 5 and a fixed title.
		if ( carrierId == 1 )
		{
			show( new TelcelFragment() );
		}
		else if ( carrierId == 3 )
		{
			show( new PackTypeFragment() );
		}
		else
		{
			onPackTypeSelected( carrierId , 5 , "Tiempo Aire" );
		}
	}
	
	@Override
	public void onPackTypeSelected( int carrierId , int packType , String title )
	{
		setTitle( title );
		show( PackListFragment.newInstance( carrierId , packType ) );
	}
	
	@Override
	public void onPackSelected( int packId , int type , int days , int price )
	{
		// The pack details are stored before the number is asked for, and they stay in the request
		// if the dialog is cancelled.
		request.setPackID( packId );
		request.setPackTypeID( type );
		request.setDays( days );
		request.setPrice( price );
		EditText number = new EditText( this );
		number.setInputType( InputType.TYPE_CLASS_PHONE );
		new AlertDialog.Builder( this )
				.setTitle( "Número a recargar" )
				.setView( number )
				.setPositiveButton( "Continuar" , ( dialog , which ) -> {
					String phone = number.getText().toString().trim();
					// Exactly 10 digits after trimming, e.g. "55 1234 5678" fails because of the
					// spaces. The positive button still closes the dialog, so the user must pick
					// the pack again.
					if ( !phone.matches( "\\d{10}" ) )
					{
						Toast.makeText( this , "El número debe tener 10 dígitos" , Toast.LENGTH_LONG ).show();
						return;
					}
					request.setPhoneNumber( phone );
					show( new PaymentMethodFragment() );
				} )
				.setNegativeButton( "Cancelar" , null )
				.show();
	}
	
	@Override
	public void onCardSelected( Card card , String cardId )
	{
		// Card, card id and session email complete the request before it is copied into the
		// confirmation screen.
		request.setCardModel( card );
		request.setCardID( cardId );
		request.setEmail( SessionManager.getEmail( this ) );
		show( withModel( new ConfirmationFragment() ) );
	}
	
	@Override
	public void onPaymentConfirmed()
	{
		show( withModel( new PayTransactionFragment() ) );
	}
	
	/** Paid: the flow's steps leave the back stack, so Back can't run the payment again. */
	@Override
	public void onRechargePaid()
	{
		getSupportFragmentManager().popBackStack( null , FragmentManager.POP_BACK_STACK_INCLUSIVE );
		// CompleteFragment is pushed after the clear, so it is the only entry on the back stack.
		show( new CompleteFragment() );
	}
	
	@Override
	public void onReset()
	{
		setTitle( R.string.app_name );
		// A new request drops every earlier choice, and the carrier screen replaces the container
		// without a back-stack entry.
		request = new RechargeRequest();
		getSupportFragmentManager().popBackStack( null , FragmentManager.POP_BACK_STACK_INCLUSIVE );
		getSupportFragmentManager().beginTransaction().replace( R.id.fragment_container , new CarrierFragment() ).commit();
	}
	
	@Override
	public void onRetry()
	{
		// Goes back one step in the flow.
		getSupportFragmentManager().popBackStack();
	}
	
	@Override
	public void onAddCardRequested()
	{
		Intent intent = new Intent( this , AddMethodActivity.class );
		// The card activity is started with card_type 2 here and 0 in onValidatingCardSelected;
		// both results arrive under REQUEST_CARD.
		intent.putExtra( "card_type" , 2 );
		startActivityForResult( intent , REQUEST_CARD );
	}
	
	@Override
	public void onValidatingCardSelected( String number , String cardId , String flag )
	{
		Intent intent = new Intent( this , AddMethodActivity.class );
		intent.putExtra( "card_type" , 0 );
		startActivityForResult( intent , REQUEST_CARD );
	}
	
	@Override
	public void onTextChanged( String text )
	{
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater().inflate( R.menu.main , menu );
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		if ( item.getItemId() == R.id.menu_recharge )
		{
			onReset();
			return true;
		}
		if ( item.getItemId() == R.id.menu_usage )
		{
			setTitle( item.getTitle() );
			showUsage();
			return true;
		}
		if ( item.getItemId() == R.id.menu_coverage )
		{
			setTitle( item.getTitle() );
			// Allows the newly opened coverage screen to ask for background location once more.
			backgroundLocationAsked = false;
			show( new CoverageFragment() );
			return true;
		}
		if ( item.getItemId() == R.id.menu_profile )
		{
			startActivity( new Intent( this , ProfileActivity.class ) );
			return true;
		}
		return super.onOptionsItemSelected( item );
	}
	
	/** The usage screen's configure button: the user's recharges to choose from. */
	@Override
	public void onChooseRecharge()
	{
		// Fetches the user's recharge history with the session token; the response's "data" array
		// is parsed below.
		ApiRequest history = new ApiRequest( Request.Method.GET , "https://api.topup.example/api/recarga/history" , null , SessionManager.getToken( this ) ,
				response -> {
					try
					{
						ArrayList< Recharge > recharges = new ArrayList<>();
						JSONArray data = response.optJSONArray( "data" );
						// A missing "data" array leaves the list empty, which leads to the toast
						// below.
						for ( int i = 0 ; data != null && i < data.length() ; i++ )
						{
							// Each array element is mapped to a Recharge through Gson.
							recharges.add( new Gson().fromJson( data.getJSONObject( i ).toString() , Recharge.class ) );
						}
						if ( recharges.isEmpty() )
						{
							Toast.makeText( this , "No existe ninguna recarga hasta el momento" , Toast.LENGTH_LONG ).show();
							return;
						}
						// Shown under the "history" tag, which onRechargeChosen uses to find and
						// dismiss it.
						HistoryDialogFragment.newInstance( recharges ).show( getSupportFragmentManager() , "history" );
					} catch ( JSONException e )
					{
						ErrorReporter.reportJsonError( "NeoMainActivity" , e );
					}
				} ,
				error -> ErrorReporter.reportVolleyError( "NeoMainActivity" , error , 881 ) );
		// Initial timeout of 0 ms, one retry, and the default backoff multiplier.
		history.setRetryPolicy( new DefaultRetryPolicy( 0 , 1 , DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ) );
		RequestQueueHolder.getInstance( this ).addToRequestQueue( history );
	}
	
	/** A recharge chosen: configured as the history screen configures it. */
	@Override
	public void onRechargeChosen( int packId , long created )
	{
		// The history dialog is dismissed if it is still shown, then HistoryActivity opens with
		// the pack id and creation time.
		Fragment dialog = getSupportFragmentManager().findFragmentByTag( "history" );
		if ( dialog != null )
		{
			( ( HistoryDialogFragment ) dialog ).dismiss();
		}
		startActivityForResult( new Intent( this , HistoryActivity.class ).putExtra( "packId" , packId ).putExtra( "created" , created ) , REQUEST_USAGE );
	}
	
	@Override
	protected void onActivityResult( int requestCode , int resultCode , Intent data )
	{
		super.onActivityResult( requestCode , resultCode , data );
		if ( requestCode == REQUEST_LOGIN )
		{
			// Any login result other than RESULT_OK closes the app.
			loginOpen = false;
			if ( resultCode != RESULT_OK )
			{
				finish();
			}
		}
		else if ( requestCode == REQUEST_CARD && resultCode == RESULT_OK )
		{
			// After a card is added, the payment-method screen is popped and a new one is pushed,
			// so it is built again.
			getSupportFragmentManager().popBackStack();
			show( new PaymentMethodFragment() );
		}
		else if ( requestCode == REQUEST_USAGE )
		{
			// Runs for any result code; the usage screen is picked again, so it becomes
			// UsageFragment once a plan is stored.
			getSupportFragmentManager().popBackStack();
			showUsage();
		}
	}
	
	/**
	 * The coverage screen asks for the background location, once each time it is opened (it asks
	 * again on every resume and every refusal); the answer goes to its request code 86.
	 */
	@Override
	public void onBackgroundLocationRequested()
	{
		Fragment coverage = getSupportFragmentManager().findFragmentById( R.id.fragment_container );
		// Asks only on Android 10 (Q) or later, only when the coverage screen is the visible
		// fragment, and only if the flag is still clear.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && coverage instanceof CoverageFragment && !backgroundLocationAsked )
		{
			backgroundLocationAsked = true;
			// Requested through the fragment, so the answer reaches the fragment's
			// permission-result handler and not this activity's.
			coverage.requestPermissions( new String[]{ Manifest.permission.ACCESS_BACKGROUND_LOCATION } , 86 );
		}
	}
	
	/** The coverage screen is built again for what has changed (permission, GPS, network). */
	@Override
	public void onReloadCoverage()
	{
		Fragment coverage = getSupportFragmentManager().findFragmentById( R.id.fragment_container );
		// Detaching and then attaching with commitNow rebuilds the fragment's view synchronously,
		// without adding a back-stack entry.
		getSupportFragmentManager().beginTransaction().detach( coverage ).commitNow();
		getSupportFragmentManager().beginTransaction().attach( coverage ).commitNow();
	}
	
	/** The location was refused: the coverage screen is left. */
	@Override
	public void onLocationRefused()
	{
		// Pops the top entry, which is the coverage screen pushed by show.
		getSupportFragmentManager().popBackStack();
	}
}
