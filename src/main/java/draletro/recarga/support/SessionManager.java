package draletro.recarga.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

import com.google.gson.Gson;

import draletro.recarga.model.Card;

/**
 * Keeps the session of the logged-in user (token and email) and the card added and waiting for
 * validation, and checks the account forms.
 */
public class SessionManager
{
	
	private static final String PREFS = "sp_my_sh_pr_86";
	private static final String KEY_TOKEN = "sp_usr_tkn";
	private static final String KEY_EMAIL = "sp_usr_eml";
	private static final String KEY_PENDING_CARD = "sp_pnd_crd";
	
	private static SharedPreferences prefs( Context context )
	{
		return context.getSharedPreferences( PREFS , Context.MODE_PRIVATE );
	}
	
	public static void saveSession( Context context , String token , String email )
	{
		prefs( context ).edit().putString( KEY_TOKEN , token ).putString( KEY_EMAIL , email ).apply();
	}
	
	public static String getToken( Context context )
	{
		return prefs( context ).getString( KEY_TOKEN , null );
	}
	
	public static String getEmail( Context context )
	{
		return prefs( context ).getString( KEY_EMAIL , null );
	}
	
	public static boolean logout( Context context )
	{
		return prefs( context ).edit().remove( KEY_TOKEN ).remove( KEY_EMAIL ).commit();
	}
	
	/** The card waiting for validation; null forgets it. */
	public static void setPendingCard( Context context , Card card )
	{
		prefs( context ).edit().putString( KEY_PENDING_CARD , card == null ? null : new Gson().toJson( card ) ).apply();
	}
	
	/** The card waiting for validation; without one, a Card with no number. */
	public static Card getPendingCard( Context context )
	{
		String json = prefs( context ).getString( KEY_PENDING_CARD , null );
		return json == null ? new Card() : new Gson().fromJson( json , Card.class );
	}
	
	public static boolean isValidEmail( String email )
	{
		return Patterns.EMAIL_ADDRESS.matcher( email ).matches();
	}
	
	/**
	 * "Contraseña debe ser mayor a 8 caracteres".
	 */
	public static boolean isPasswordLongEnough( String password )
	{
		return password.length() > 8;
	}
	
	public static boolean isSameText( String text , String other )
	{
		return text.equals( other );
	}
}
