package draletro.recarga.callback;

/**
 * A carrier chosen in the carrier grid.
 */
public interface ErrorCallback
{
	void onError( String carrierName , int carrierId );
}
