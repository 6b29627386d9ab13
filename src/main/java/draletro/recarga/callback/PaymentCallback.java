package draletro.recarga.callback;

import draletro.recarga.model.Card;

/**
 * Steps of the recharge flow and of the card list, told to the host activity.
 */
public interface PaymentCallback
{
	// a card in validation was tapped
	void onDataReady( String number , String cardId , String flag );
	
	// an active card was chosen
	void onPaymentResult( Card card , String cardId );
	
	// a pack was chosen
	void onRangeChanged( int packId , int type , int days , int price );
	
	// a pack type of a carrier was chosen
	void onMessageReceived( int carrierId , int packType , String title );
	
	// new card, or an invalid card
	void onCancel();
	
	// the success screen is over
	void onReset();
	
	// an error dialog was closed
	void onRetry();
	
	// the confirmation was accepted
	void onFinish();
	
	void onTextChanged( String text );
	
	// the recharge is paid and stored
	void onPaymentPaused();
}
