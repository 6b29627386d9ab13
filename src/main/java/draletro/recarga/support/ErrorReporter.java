/*
 * Sends the app's errors to logcat and to Crashlytics. The reports by code wrap the code in a new
 * Exception named after the tag, with the Volley error as its cause when there is one. JSON errors
 * are recorded as thrown. logAndReport adds only a custom log line, not a recorded exception.
 * showErrorDialog reports the code before it shows it to the user.
 */
package draletro.recarga.support;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;

/**
 * Logs the app's errors and records them in Crashlytics under their error code.
 */
public class ErrorReporter
{
	
	private static void record( String tag , int code , Throwable cause )
	{
		// With tag "Login" and code 42 the recorded message is "Login Error: 42"; a null cause
		// records it with no cause.
		FirebaseCrashlytics.getInstance().recordException( new Exception( tag + " Error: " + code , cause ) );
	}
	
	public static void reportVolleyError( String tag , VolleyError error , int code )
	{
		Log.e( tag , "Error: " + code , error );
		record( tag , code , error );
	}
	
	public static void reportErrorCode( String tag , int code )
	{
		Log.e( tag , "Error: " + code );
		record( tag , code , null );
	}
	
	public static void reportJsonError( String tag , JSONException e )
	{
		Log.e( tag , "JSONException" , e );
		FirebaseCrashlytics.getInstance().recordException( e );
	}
	
	public static void logError( String tag , String message )
	{
		Log.e( tag , message );
	}
	
	public static void logAndReport( String tag , String message )
	{
		// Debug level in logcat, while the same text still reaches the Crashlytics log.
		Log.d( tag , message );
		FirebaseCrashlytics.getInstance().log( tag + ": " + message );
	}
	
	/**
	 * Reports the code and tells the user, whose "Entendido" only closes the dialog.
	 */
	public static void showErrorDialog( Context context , String tag , int code , String title , String message )
	{
		reportErrorCode( tag , code );
		AlertDialog.Builder builder = new AlertDialog.Builder( context );
		builder.setTitle( title );
		// The code follows the message on a new line, e.g. "Sin conexión\nError: 7".
		builder.setMessage( message + "\nError: " + code );
		builder.setNeutralButton( "Entendido" , new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog , int which )
			{
				dialog.dismiss();
			}
		} );
		builder.show();
	}
}
