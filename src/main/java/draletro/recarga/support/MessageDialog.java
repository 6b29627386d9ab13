package draletro.recarga.support;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * A message whose one button, "Entendido", only closes it.
 */
public class MessageDialog
{
	
	public static void show( Context context , String message )
	{
		new AlertDialog.Builder( context )
				.setMessage( message )
				.setNeutralButton( "Entendido" , ( dialog , which ) -> dialog.dismiss() )
				.show();
	}
}
