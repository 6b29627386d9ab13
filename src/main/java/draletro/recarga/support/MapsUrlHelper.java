package draletro.recarga.support;

import android.net.Uri;

/**
 * Address of the coverage map page, centred on a location of a country.
 */
public class MapsUrlHelper
{
	
	public static String buildMapsUrl( String lat , String lon , String countryCode )
	{
		return Uri.parse( "https://www.topup.example/cobertura" ).buildUpon()
				.appendQueryParameter( "lat" , lat )
				.appendQueryParameter( "lon" , lon )
				.appendQueryParameter( "pais" , countryCode )
				.build().toString();
	}
}
