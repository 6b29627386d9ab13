package draletro.recarga.callback;

/**
 * Steps of the card forms, answered by AddMethodActivity.
 */
public interface CardFormCallback
{
	void requestLocationPermission();
	
	/** The card was sent; card_type 0 needs no validation, any other opens the validation form. */
	void onCardAdded( String id , String num , String name , String cvv , String expmm , String expyy , int card_type );
	
	void finishWithResult( int result );
	
	/** The form is shown: time for the privacy notice. */
	void onFormReady();
}
