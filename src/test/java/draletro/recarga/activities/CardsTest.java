/*
 * Robolectric tests of the saved-cards flow against a BackendServer whose account data the tests
 * read and write directly. They cover the card list screen, adding a card and validating it by
 * amount, the exits of the add screen when there is nothing to add, and the token screen. Each
 * test starts a server in setUp and logs in a fresh account. card() seeds that account's card map
 * without going through the app, and the tests then check both the UI and the same map to see what
 * the app sent. Asynchronous work is awaited with waitFor, and dialogs are located with
 * dialogSaying, both taken from AccountTest.
 */
package draletro.recarga.activities;

import static draletro.recarga.activities.AccountTest.dialogSaying;
import static draletro.recarga.activities.AccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.BackendServer;
import draletro.recarga.R;
import draletro.recarga.adapter.CardsAdapter;
import draletro.recarga.fragment.FakeTokenFragment;
import draletro.recarga.support.SessionManager;

@RunWith( RobolectricTestRunner.class )
public class CardsTest
{
	
	private BackendServer server;
	/**
	 * The logged-in account. Tests put cards into its map and read them back, so the map shows the
	 * backend's state without any HTTP round trip.
	 */
	private BackendServer.Account account;
	
	@Before
	public void setUp() throws Exception
	{
		server = BackendServer.start();
		// System.nanoTime makes the address differ on each call.
		String email = "tarjetas" + System.nanoTime() + "@correo.example";
		SessionManager.saveSession( RuntimeEnvironment.getApplication() , server.tokenFor( email , "secreto123" ) , email );
		// Looked up after tokenFor, which must already have created the account; otherwise card()
		// would fail on a null account.
		account = server.accounts.get( email );
	}
	
	private void card( String id , String status , String number ) throws Exception
	{
		// Every seeded card is a VISA. The id is stored both as the map key and inside the JSON as
		// cardid.
		account.cards.put( id , new JSONObject().put( "cardid" , id ).put( "status" , status ).put( "number" , number ).put( "type" , "VISA" ) );
	}
	
	/**
	 * Casts without checking, so an id that is not an EditText throws ClassCastException.
	 */
	private static void type( Activity activity , int id , String text )
	{
		( ( EditText ) activity.findViewById( id ) ).setText( text );
	}
	
	private static String startedWith( Activity activity , int cardType )
	{
		// Takes the next started intent off the shadow's queue, so two calls in a row check two
		// successive launches.
		Intent intent = shadowOf( activity ).getNextStartedActivity();
		// The default of -9 makes a missing extra fail the assert instead of passing as 0.
		assertEquals( cardType , intent.getIntExtra( "card_type" , -9 ) );
		return intent.getComponent().getClassName();
	}
	
	@Test
	public void listLeadsToCardsAndRemovesOne() throws Exception
	{
		card( "c1" , "active" , "1111" );
		card( "c2" , "validating" , "2222" );
		PayMethodActivity activity = Robolectric.buildActivity( PayMethodActivity.class ).setup().get();
		RecyclerView list = activity.findViewById( R.id.recyclerview );
		// Two seeded cards plus the trailing new-card row give three children. The adapter is
		// attached asynchronously, hence the null check inside the wait.
		waitFor( () -> list.getAdapter() != null && list.getChildCount() == 3 );
		View active = null, validating = null;
		// Card rows are matched by title, so the test does not depend on the order of the two
		// cards. The new-card row is checked separately at index 2.
		for ( int i = 0 ; i < 3 ; i++ )
		{
			String title = ( ( TextView ) list.getChildAt( i ).findViewById( R.id.tv_card_title ) ).getText().toString();
			if ( title.equals( "Terminación 1111" ) ) active = list.getChildAt( i );
			if ( title.equals( "Terminación 2222" ) ) validating = list.getChildAt( i );
		}
		assertEquals( "Nueva Tarjeta" , ( ( TextView ) list.getChildAt( 2 ).findViewById( R.id.tv_card_title ) ).getText().toString() );
		// A validating card opens AddMethodActivity with card_type 0, and the new-card row opens
		// it with card_type 2.
		validating.performClick();
		assertEquals( AddMethodActivity.class.getName() , startedWith( activity , 0 ) );
		list.getChildAt( 2 ).performClick();
		assertEquals( AddMethodActivity.class.getName() , startedWith( activity , 2 ) );
		
		// a row that showed the active card, bound again as the new-card row, removes nothing
		CardsAdapter adapter = ( CardsAdapter ) list.getAdapter();
		// A fresh holder is bound first to the active card's position and then rebound to index 2,
		// as RecyclerView reuse would do. A false result from the long click shows that the second
		// bind dropped the remove action the first bind set.
		CardsAdapter.CardViewHolder recycled = adapter.onCreateViewHolder( list , 0 );
		adapter.onBindViewHolder( recycled , list.getChildAdapterPosition( active ) );
		adapter.onBindViewHolder( recycled , 2 );
		new FrameLayout( activity ).addView( recycled.itemView );
		assertFalse( recycled.itemView.performLongClick() );
		
		// The long click opens a popup whose list lives in a window of its own. It is found as the
		// last window view and searched depth-first, item 0 is clicked, and the wait checks both
		// the backend map and the list shrinking to one card plus the new-card row.
		active.performLongClick();
		ShadowLooper.idleMainLooper();
		List< View > windows = WindowManagerGlobal.getInstance().getWindowViews();
		ListView menu = findList( windows.get( windows.size() - 1 ) );
		menu.performItemClick( menu.getChildAt( 0 ) , 0 , 0 );
		waitFor( () -> !account.cards.containsKey( "c1" ) && list.getChildCount() == 2 );
		
		// a session the backend refuses: the progress dialog goes
		SessionManager.saveSession( RuntimeEnvironment.getApplication() , "caducado" , "x@correo.example" );
		// Counting the dialogs first makes index shown point at the first dialog the new activity
		// opens.
		int shown = ShadowDialog.getShownDialogs().size();
		Robolectric.buildActivity( PayMethodActivity.class ).setup();
		Dialog loading = ShadowDialog.getShownDialogs().get( shown );
		assertEquals( "Obteniendo métodos de pago..." , ( ( TextView ) loading.findViewById( android.R.id.message ) ).getText().toString() );
		// Returns once the refused request has dismissed the dialog; a dialog that stays open
		// makes waitFor fail.
		waitFor( () -> !loading.isShowing() );
	}
	
	/**
	 * Depth-first search that returns the first ListView under view, or null when the tree has
	 * none.
	 */
	private static ListView findList( View view )
	{
		if ( view instanceof ListView ) return ( ListView ) view;
		if ( view instanceof ViewGroup )
		{
			for ( int i = 0 ; i < ( ( ViewGroup ) view ).getChildCount() ; i++ )
			{
				ListView found = findList( ( ( ViewGroup ) view ).getChildAt( i ) );
				if ( found != null ) return found;
			}
		}
		return null;
	}
	
	@Test
	public void addedCardIsValidatedWithItsAmount() throws Exception
	{
		// card_type 2 is the value the new-card row sends.
		Intent intent = new Intent( RuntimeEnvironment.getApplication() , AddMethodActivity.class ).putExtra( "card_type" , 2 );
		AddMethodActivity activity = Robolectric.buildActivity( AddMethodActivity.class , intent ).setup().get();
		assertNotNull( activity.getSupportFragmentManager().findFragmentByTag( "secure" ) );
		type( activity , R.id.et_card_number , "4111111111111111" );
		type( activity , R.id.et_card_name , "Ana Pérez" );
		type( activity , R.id.et_exp_mm , "12" );
		type( activity , R.id.et_exp_yy , "30" );
		type( activity , R.id.et_cvv , "123" );
		activity.findViewById( R.id.button_add_card ).performClick();
		// Without location permission the first tap only asks for it, and no card reaches the
		// backend.
		assertEquals( Manifest.permission.ACCESS_FINE_LOCATION , shadowOf( activity ).getLastRequestedPermission().requestedPermissions[ 0 ] );
		assertTrue( account.cards.isEmpty() );
		
		shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.ACCESS_FINE_LOCATION );
		activity.findViewById( R.id.button_add_card ).performClick();
		// Granting and tapping again registers the card. The screen then swaps in
		// FakeTokenFragment for entering the amount.
		waitFor( () -> activity.getSupportFragmentManager().findFragmentById( R.id.fragment_container ) instanceof FakeTokenFragment );
		// The account started with no cards, so the first value is the card just added.
		JSONObject card = account.cards.values().iterator().next();
		assertEquals( "validating" , card.getString( "status" ) );
		assertEquals( card.getString( "cardid" ) , SessionManager.getPendingCard( activity ).getCardId() );
		// The title uses the last four digits of 4111111111111111.
		assertEquals( "Terminación 1111" , ( ( TextView ) activity.findViewById( R.id.tv_card_title ) ).getText().toString() );
		
		String amount = server.validationAmounts.get( card.getString( "cardid" ) );
		// Appending a zero gives a different amount (42 would become 420), which must raise the
		// mismatch dialog before the correct value is tried.
		type( activity , R.id.et_amount , amount + "0" );
		activity.findViewById( R.id.button_validate ).performClick();
		dialogSaying( "no coincide" ).getButton( DialogInterface.BUTTON_NEUTRAL ).performClick();
		type( activity , R.id.et_amount , amount );
		activity.findViewById( R.id.button_validate ).performClick();
		// Success finishes with RESULT_OK, marks the card active on the server and clears the
		// pending card's number.
		waitFor( activity::isFinishing );
		assertEquals( Activity.RESULT_OK , shadowOf( activity ).getResultCode() );
		assertEquals( "active" , card.getString( "status" ) );
		assertNull( SessionManager.getPendingCard( activity ).getNumber() );
	}
	
	@Test
	public void withoutPendingCardOrTypeTheCardCantBeUsed() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// card_type 0 with no pending card saved leads to the error dialog, whose neutral button
		// ends the activity.
		AddMethodActivity activity = Robolectric.buildActivity( AddMethodActivity.class , new Intent( app , AddMethodActivity.class ).putExtra( "card_type" , 0 ) ).setup().get();
		dialogSaying( "Error: 864" ).getButton( DialogInterface.BUTTON_NEUTRAL ).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue( activity.isFinishing() );
		
		// No extras at all. The fail button finishes the screen with RESULT_CANCELED.
		activity = Robolectric.buildActivity( AddMethodActivity.class ).setup().get();
		activity.findViewById( R.id.button_card_fail ).performClick();
		assertTrue( activity.isFinishing() );
		assertEquals( Activity.RESULT_CANCELED , shadowOf( activity ).getResultCode() );
	}
	
	@Test
	public void fakeTokenScreenValidatesTheAmount() throws Exception
	{
		card( "c3" , "validating" , "3333" );
		// The amount is set by hand because c3 was seeded directly and was never added through the
		// app.
		server.validationAmounts.put( "c3" , "42" );
		FakeTokenActivity activity = Robolectric.buildActivity( FakeTokenActivity.class ).setup().get();
		// With the field empty, sending only shows a toast.
		activity.findViewById( R.id.token_send_button ).performClick();
		assertEquals( "No se ha ingresado el velor" , ShadowToast.getTextOfLatestToast() );
		type( activity , R.id.token_edit_text , "42" );
		activity.findViewById( R.id.token_send_button ).performClick();
		waitFor( () -> "active".equals( account.cards.get( "c3" ).optString( "status" ) ) );
	}
}
