package draletro.recarga.callback;

/**
 * A carrier chosen in the carrier grid.
 */
public interface CarrierCallback
{
	void onCarrierSelected( String carrierName , int carrierId );
}
