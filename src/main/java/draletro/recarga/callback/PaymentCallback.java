package draletro.recarga.callback;

import draletro.recarga.model.Card;

/**
 * Steps of the recharge flow and of the card list, told to the host activity.
 */
public interface PaymentCallback
{
	// a card in validation was tapped
	void onValidatingCardSelected( String number , String cardId , String flag );
	
	// an active card was chosen
	void onCardSelected( Card card , String cardId );
	
	// a pack was chosen
	void onPackSelected( int packId , int type , int days , int price );
	
	// a pack type of a carrier was chosen
	void onPackTypeSelected( int carrierId , int packType , String title );
	
	// new card, or an invalid card
	void onAddCardRequested();
	
	// the success screen is over
	void onReset();
	
	// an error dialog was closed
	void onRetry();
	
	// the confirmation was accepted
	void onPaymentConfirmed();
	
	void onTextChanged( String text );
	
	// the recharge is paid and stored
	void onRechargePaid();
}
