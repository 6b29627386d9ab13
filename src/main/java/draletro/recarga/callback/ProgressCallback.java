package draletro.recarga.callback;

/**
 * A recharge chosen for usage tracking, and the request to choose one.
 */
public interface ProgressCallback
{
	void onProgress( int packId , long created );
	
	void onComplete();
}
