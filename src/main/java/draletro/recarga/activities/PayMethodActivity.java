/*
 * Payment-method screen. It hosts PaymentMethodFragment and, as its PaymentCallback, sends
 * validate-card and add-card requests to AddMethodActivity. Both launches use request code 86, and
 * a RESULT_OK return replaces the fragment with a new instance so it is rebuilt.
 */
package draletro.recarga.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import draletro.recarga.R;
import draletro.recarga.callback.PaymentCallback;
import draletro.recarga.fragment.PaymentMethodFragment;
import draletro.recarga.model.Card;

public class PayMethodActivity extends AppCompatActivity implements PaymentCallback
{
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_pay_method );
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		// The fragment is added only when the layout contains this container.
		if ( findViewById( R.id.fragment_container_view ) != null )
		{
			
			
			// On recreation the fragment manager restores the existing fragment itself, so adding
			// another here would put a second copy in the container.
			if ( savedInstanceState != null )
			{
				return;
			}
			
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.setReorderingAllowed( true );
			// Added by class with no arguments, so the fragment manager creates the instance.
			transaction.add( R.id.fragment_container_view , PaymentMethodFragment.class , null );
			transaction.commit();
		}
	}
	
	private void showPaymentFragment()
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		if ( findViewById( R.id.fragment_container_view ) != null )
		{
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.setReorderingAllowed( true );
			// replace, rather than add, swaps the old fragment for a fresh instance.
			transaction.replace( R.id.fragment_container_view , PaymentMethodFragment.class , null );
			transaction.commit();
		}
	}
	
	@Override
	public void onValidatingCardSelected( String number , String cardId , String flag ) {
		
		Intent intent = new Intent(this, AddMethodActivity.class);
		// card_type 0 on this path and 2 from onAddCardRequested; the card data passed in is not
		// forwarded.
		intent.putExtra("card_type", 0);
		startActivityForResult(intent, 86);
	}
	
	@Override
	public void onCardSelected( Card card , String cardId )
	{
	}
	
	@Override
	public void onPackSelected( int packId , int type , int days , int price )
	{
	}
	
	@Override
	public void onPackTypeSelected( int carrierId , int packType , String title )
	{
	
	}
	
	@Override
	public void onAddCardRequested()
	{
		
		Intent intent = new Intent(this, AddMethodActivity.class);
		intent.putExtra("card_type", 2);
		startActivityForResult(intent, 86);
	}
	
	@Override
	public void onReset()
	{
	}
	
	@Override
	public void onRetry()
	{
	}
	
	@Override
	public void onPaymentConfirmed()
	{
	}
	
	@Override
	public void onTextChanged( String text )
	{
	}
	
	@Override
	protected void onActivityResult( int requestCode , int resultCode , Intent data )
	{
		super.onActivityResult( requestCode , resultCode , data );
		// Both AddMethodActivity launches share code 86, so a success from either one rebuilds the
		// fragment in the same way.
		if ( requestCode == 86 && resultCode == RESULT_OK )
		{
			
			Log.d("PayMethodActivity", "TOKEN COMPLETED onActivityResult");
			showPaymentFragment();
		}
	}

	@Override
	public void onRechargePaid() {
		
	}
}
