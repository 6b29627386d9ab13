package draletro.recarga.callback;

/**
 * A recharge chosen for usage tracking, and the request to choose one.
 */
public interface RechargeChoiceCallback
{
	void onRechargeChosen( int packId , long created );
	
	void onChooseRecharge();
}
