package draletro.recarga.support;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley queue. The backend's base URL is a setting: the system property
 * "recarga.api.url" replaces the host the requests name (API_HOST), which stays the default.
 */
public class RequestQueueHolder
{
	
	public static final String API_HOST = "https://api.topup.example";
	
	private static RequestQueueHolder instance;
	
	private final Context context;
	private final RequestQueue requestQueue;
	
	private RequestQueueHolder( Context context )
	{
		this.context = context;
		requestQueue = Volley.newRequestQueue( context , new HurlStack( RequestQueueHolder::rewriteUrl ) );
	}
	
	public static synchronized RequestQueueHolder getInstance( Context context )
	{
		Context appContext = context.getApplicationContext();
		if ( instance == null || instance.context != appContext )
		{
			instance = new RequestQueueHolder( appContext );
		}
		return instance;
	}
	
	private static String rewriteUrl( String url )
	{
		String base = System.getProperty( "recarga.api.url" , API_HOST );
		return url.startsWith( API_HOST ) ? base + url.substring( API_HOST.length() ) : url;
	}
	
	public < T > void addToRequestQueue( Request< T > request )
	{
		requestQueue.add( request );
	}
}
