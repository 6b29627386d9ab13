/*
 * Robolectric tests of the recharge flow in NeoMainActivity against the in-memory BackendServer:
 * paying through the screens, leaving or recreating the activity while a payment is in flight, and
 * payments the app or the server refuses. setUp gives each test a new account with a session
 * token, an active card c1 and a granted GPS fix. pay() puts a PayTransactionFragment with a fixed
 * request straight into the main activity. HeldCard stalls the server inside a request so the test
 * can change the screen before the answer arrives.
 */
package draletro.recarga.activities;

import static draletro.recarga.activities.AccountTest.dialogSaying;
import static draletro.recarga.activities.AccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;
import draletro.recarga.R;
import draletro.recarga.database.NotificationEntity;
import draletro.recarga.database.NotificationRepository;
import draletro.recarga.fragment.CarrierFragment;
import draletro.recarga.fragment.CompleteFragment;
import draletro.recarga.fragment.PayTransactionFragment;
import draletro.recarga.model.Card;
import draletro.recarga.model.RechargeRequest;
import draletro.recarga.support.SessionManager;

@RunWith( RobolectricTestRunner.class )
public class RechargeFlowTest
{
	
	/**
	 * Static because JUnit makes a new instance per test. BackendServer.start keeps one server, so
	 * its accounts outlive each test, and a new number gives each test an account with no
	 * recharges.
	 */
	private static int accounts;
	private String email;
	
	private BackendServer server;
	private Application app;
	
	@Before
	public void setUp() throws Exception
	{
		server = BackendServer.start();
		app = RuntimeEnvironment.getApplication();
		email = "recarga" + ++accounts + "@correo.example";
		app.getSharedPreferences( "sp_my_sh_pr_86" , Context.MODE_PRIVATE ).edit().putBoolean( "sp_fst_run" , false ).commit();
		SessionManager.saveSession( app , server.tokenFor( email , "secreto123" ) , email );
		// org.json accepts the unquoted keys, so this card is stored as active for payments that
		// name c1.
		server.accounts.get( email ).cards.put( "c1" , new JSONObject( "{cardid:c1,status:active,number:'4111111111111111',type:VISA}" ) );
		// The location permission and a last known GPS position let a lookup through
		// LocationManager find a fix.
		shadowOf( app ).grantPermissions( Manifest.permission.ACCESS_FINE_LOCATION );
		Location here = new Location( LocationManager.GPS_PROVIDER );
		here.setLatitude( 19.43 );
		here.setLongitude( -99.13 );
		LocationManager locations = ( LocationManager ) app.getSystemService( Context.LOCATION_SERVICE );
		shadowOf( locations ).setProviderEnabled( LocationManager.GPS_PROVIDER , true );
		shadowOf( locations ).setLastKnownLocation( LocationManager.GPS_PROVIDER , here );
	}
	
	/**
	 * Waits until the adapter has more than position items, since its data may arrive later. It
	 * then measures and lays out the list in a 1000 by 4000 box, because
	 * findViewHolderForAdapterPosition returns null for rows not yet laid out.
	 */
	static View row( RecyclerView list , int position ) throws Exception
	{
		waitFor( () -> list.getAdapter() != null && list.getAdapter().getItemCount() > position );
		list.measure( 0 , 0 );
		list.layout( 0 , 0 , 1000 , 4000 );
		return list.findViewHolderForAdapterPosition( position ).itemView;
	}
	
	private static EditText editTextIn( View view )
	{
		// Depth-first search; returns the first EditText found, or null when the tree holds none.
		if ( view instanceof EditText ) return ( EditText ) view;
		for ( int i = 0 ; view instanceof ViewGroup && i < ( ( ViewGroup ) view ).getChildCount() ; i++ )
		{
			EditText found = editTextIn( ( ( ViewGroup ) view ).getChildAt( i ) );
			if ( found != null ) return found;
		}
		return null;
	}
	
	/** Whether the app's database holds the paid recharge of 5512345678 with this pack. */
	private boolean stored( int days , int packId )
	{
		AtomicReference< List< NotificationEntity > > rows = new AtomicReference<>();
		// The query runs on its own thread, which is joined, so it stays off the test's main
		// thread. Rows are matched by the end time DateUtils derives from the number of days.
		Thread read = new Thread( () -> rows.set( new NotificationRepository( app ).getDao().findByEndTime( draletro.recarga.support.DateUtils.getEndTime( days ) ) ) );
		read.start();
		// An interrupt counts as not stored, so a waitFor caller just polls again.
		try { read.join(); } catch ( InterruptedException e ) { return false; }
		// The L suffix is needed since 5512345678 is beyond the int range.
		return rows.get().stream().anyMatch( r -> r.phoneNumber == 5512345678L && r.packId == packId );
	}
	
	private static Fragment shown( NeoMainActivity main )
	{
		// Idling first lets pending fragment transactions finish, so the container holds the
		// fragment now on screen.
		ShadowLooper.idleMainLooper();
		return main.getSupportFragmentManager().findFragmentById( R.id.fragment_container );
	}
	
	@Test
	public void rechargeThroughTheScreensIsPaidAndStored() throws Exception
	{
		NeoMainActivity main = Robolectric.buildActivity( NeoMainActivity.class ).setup().get();
		List< Class< ? > > screens = new ArrayList<>();
		// With recursive false, only fragments of the activity's own manager are recorded, in the
		// order they resume.
		main.getSupportFragmentManager().registerFragmentLifecycleCallbacks( new FragmentManager.FragmentLifecycleCallbacks()
		{
			@Override
			public void onFragmentResumed( FragmentManager manager , Fragment fragment )
			{
				screens.add( fragment.getClass() );
				// Back on the success screen as soon as it shows
				if ( fragment instanceof CompleteFragment )
				{
					// Posted rather than called, so the back press runs after the resume callback
					// has returned.
					new Handler( Looper.getMainLooper() ).post( main.getOnBackPressedDispatcher()::onBackPressed );
				}
			}
		} , false );
		// Picks the second carrier row, then the packs card, then the pay button of the first
		// pack, which opens the phone-number dialog.
		row( shown( main ).requireView().findViewById( R.id.recyclerview ) , 1 ).performClick();
		shown( main ).requireView().findViewById( R.id.card_packs ).performClick();
		row( shown( main ).requireView().findViewById( R.id.recyclerview ) , 0 ).findViewById( R.id.button_pay ).performClick();
		
		AlertDialog number = ( AlertDialog ) ShadowDialog.getLatestDialog();
		editTextIn( number.getWindow().getDecorView() ).setText( "5512345678" );
		number.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		// Selects the first card row, then pays.
		row( shown( main ).requireView().findViewById( R.id.recyclerview ) , 0 ).performClick();
		shown( main ).requireView().findViewById( R.id.button_pay ).performClick();
		
		// The database write can come after the server answer, so this polls until the row exists.
		waitFor( () -> stored( 20 , 101 ) );
		JSONObject paid = server.accounts.get( email ).recharges.get( 0 );
		assertEquals( "101" , paid.getString( "packid" ) );
		assertEquals( "5512345678" , paid.getString( "phone" ) );
		
		// Back on the success screen led to the carriers without paying again
		assertTrue( screens.contains( CompleteFragment.class ) );
		assertTrue( shown( main ) instanceof CarrierFragment );
		// Only one PayTransactionFragment resumed; together with the single server recharge, this
		// shows that the back press did not re-enter the payment.
		assertEquals( 1 , screens.stream().filter( PayTransactionFragment.class::equals ).count() );
		assertEquals( 1 , server.accounts.get( email ).recharges.size() );
	}
	
	/**
	 * Builds a 30-day request for pack 102 with the given price and card, and commits it with
	 * commitNow, so the fragment is on screen when this returns. The controller is returned so the
	 * caller can recreate the activity.
	 */
	private ActivityController< NeoMainActivity > pay( int price , String cardId )
	{
		RechargeRequest request = new RechargeRequest();
		request.setPhoneNumber( "5512345678" );
		request.setPackID( 102 );
		request.setPackTypeID( 1 );
		request.setDays( 30 );
		request.setPrice( price );
		request.setCardID( cardId );
		request.setCardModel( new Card( cardId , "active" , "VISA" , "4111111111111111" ) );
		Bundle args = new Bundle();
		args.putParcelable( "model" , request );
		PayTransactionFragment fragment = new PayTransactionFragment();
		fragment.setArguments( args );
		ActivityController< NeoMainActivity > main = Robolectric.buildActivity( NeoMainActivity.class ).setup();
		main.get().getSupportFragmentManager().beginTransaction().replace( R.id.fragment_container , fragment ).commitNow();
		return main;
	}
	
	/** A card the backend holds the payment at, when it reads its status, until let go. */
	static class HeldCard extends JSONObject
	{
		/**
		 * Counted down when the server reads the card's status, which tells the test the request
		 * is under way.
		 */
		final CountDownLatch reached = new CountDownLatch( 1 );
		/**
		 * Released by the test to let the server answer.
		 */
		final CountDownLatch letGo = new CountDownLatch( 1 );
		
		HeldCard() throws Exception
		{
			super( "{cardid:c3,status:active,number:'4111111111111111',type:VISA}" );
		}
		
		@Override
		public String getString( String name ) throws JSONException
		{
			// Only status reads block, and they block the server's handler thread; once letGo is
			// at zero, every later read passes straight through. An interrupt just ends the wait.
			if ( name.equals( "status" ) )
			{
				reached.countDown();
				try { letGo.await(); } catch ( InterruptedException e ) { }
			}
			return super.getString( name );
		}
	}
	
	@Test
	public void leavingOrTurningTheScreenWhilePayingKeepsOnePaidRecharge() throws Exception
	{
		// the user goes to another screen before the answer: the recharge is still stored
		HeldCard card = new HeldCard();
		server.accounts.get( email ).cards.put( "c3" , card );
		NeoMainActivity main = pay( 100 , "c3" ).get();
		// From here the server is inside the payment request and has not answered yet.
		waitFor( () -> card.reached.getCount() == 0 );
		// Leaves the payment screen while the answer is pending.
		shadowOf( main ).clickMenuItem( R.id.menu_recharge );
		ShadowLooper.idleMainLooper();
		card.letGo.countDown();
		waitFor( () -> stored( 30 , 102 ) );
		assertEquals( 1 , server.accounts.get( email ).recharges.size() );
		
		// the screen turns before the answer: paid once, then the success screen
		HeldCard turnedCard = new HeldCard();
		// A new HeldCard, since the first one's latches are already spent.
		server.accounts.get( email ).cards.put( "c3" , turnedCard );
		ActivityController< NeoMainActivity > turned = pay( 100 , "c3" );
		waitFor( () -> turnedCard.reached.getCount() == 0 );
		// Recreates the activity mid-payment; the new instance must still reach CompleteFragment,
		// and the count of 2 includes the first part's recharge.
		turned.recreate();
		turnedCard.letGo.countDown();
		waitFor( () -> shown( turned.get() ) instanceof CompleteFragment );
		assertEquals( 2 , server.accounts.get( email ).recharges.size() );
	}
	
	@Test
	public void paymentRulesAndErrors() throws Exception
	{
		// The server does not check prices, so the refusal of 200 under "basic" comes from the
		// app's amount limit.
		server.accounts.get( email ).profile = "basic";
		pay( 200 , "c1" );
		dialogSaying( app.getString( R.string.error_invalid_op_d ) ).getButton( DialogInterface.BUTTON_NEUTRAL ).performClick();
		
		// a pack missing from the stored catalogue is neither shown nor paid
		NeoMainActivity main = Robolectric.buildActivity( NeoMainActivity.class ).setup().get();
		// Pack 999 is not in the stored catalogue, so selecting a card must give error 885 and
		// leave the pay button disabled.
		main.onPackSelected( 999 , 1 , 30 , 100 );
		main.onCardSelected( new Card( "c1" , "active" , "VISA" , "4111111111111111" ) , "c1" );
		dialogSaying( "Error: 885" );
		assertFalse( shown( main ).requireView().findViewById( R.id.button_pay ).isEnabled() );
		
		// the "user" profile lifts the amount limit; the server then refuses a card still in validation
		server.accounts.get( email ).profile = "user";
		// c2 is still validating, so the server rejects the payment with code recarga.b.
		server.accounts.get( email ).cards.put( "c2" , new JSONObject( "{cardid:c2,status:validating,number:'5111111111111111',type:MAST}" ) );
		pay( 200 , "c2" );
		dialogSaying( app.getString( R.string.error_invalid_op_b ) ).getButton( DialogInterface.BUTTON_NEUTRAL ).performClick();
		
		shadowOf( app ).denyPermissions( Manifest.permission.ACCESS_FINE_LOCATION );
		pay( 100 , "c1" );
		dialogSaying( "permiso de ubicación" );
		
		// This token is in no server session, so each authenticated call gets 401; the app must
		// then show error_server with 881.
		SessionManager.saveSession( app , "caducado" , email );
		shadowOf( app ).grantPermissions( Manifest.permission.ACCESS_FINE_LOCATION );
		pay( 100 , "c1" );
		dialogSaying( String.format( app.getString( R.string.error_server ) , 881 ) );
		// None of the refused payments left a recharge on the server.
		assertTrue( server.accounts.get( email ).recharges.isEmpty() );
	}
}
