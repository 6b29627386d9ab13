package draletro.recarga.callback;

/**
 * Events of the sign-up and login screens, answered by their host.
 */
public interface LoginCallback
{
	
	/** Login completed. */
	void onLoggedIn();
	
	/** Account created: show the login. */
	void onAccountCreated();
	
	/** Show the login. */
	void onShowLogin();
	
	/** Open the privacy notice. */
	void onShowPrivacy();
	
	/** Show the sign-up. */
	void onShowSignUp();
	
	/** Open the password recovery. */
	void onForgotPassword();
}
