package draletro.recarga.callback;

/**
 * Events of the sign-up and login screens, answered by their host.
 */
public interface ViewCallback
{
	
	/** Login completed. */
	void onAttached();
	
	/** Account created: show the login. */
	void onHidden();
	
	/** Show the login. */
	void onUpdated();
	
	/** Open the privacy notice. */
	void onJoined();
	
	/** Show the sign-up. */
	void onNotified();
	
	/** Open the password recovery. */
	void onPaused();
}
