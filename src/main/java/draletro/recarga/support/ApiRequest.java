/*
 * Wraps Volley's JsonObjectRequest so each backend call sends JSON Accept and Content-Type
 * headers, plus a Bearer Authorization header when a token is given.
 */
package draletro.recarga.support;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A JSON request to the backend: JSON headers and, with a session token, its Bearer header.
 */
public class ApiRequest extends JsonObjectRequest
{
	
	private final String token;
	
	public ApiRequest( int method , String url , JSONObject body , String token , Response.Listener< JSONObject > listener , Response.ErrorListener errorListener )
	{
		super( method , url , body , listener , errorListener );
		this.token = token;
	}
	
	@Override
	public Map< String , String > getHeaders()
	{
		Map< String , String > headers = new HashMap<>();
		headers.put( "Accept" , "application/json" );
		headers.put( "Content-Type" , "application/json" );
		// A null token, as in the login request, leaves the Authorization header out.
		if ( token != null )
		{
			headers.put( "Authorization" , "Bearer " + token );
		}
		return headers;
	}
}
