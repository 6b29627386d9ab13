/*
 * Replacement of the app's backend HTTP API (the host api.topup.example), run by the tests and
 * the start command: a com.sun.net.httpserver.HttpServer on 127.0.0.1 that
 * keeps its own data in memory (accounts, session tokens, recovery mails sent, cards and their
 * validation amounts, recharges and their history) and answers with the JSON fields the app sends
 * and reads. start() points the app at it through the system property "recarga.api.url" (see
 * RequestQueueHolder).
 *
 * To add an endpoint: write one method taking a Call and returning the answer, and register it
 * with one endpoint(...) line in the constructor.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendServer
{
	
	public static class Account
	{
		public final String email;
		String password;
		/** "user" lifts the app's amount limit. */
		public String profile = "user";
		/** cardid -> {cardid, status, number, type} */
		public final Map< String , JSONObject > cards = new ConcurrentHashMap<>();
		/** The recharges made, in the form of the history. */
		public final List< JSONObject > recharges = new CopyOnWriteArrayList<>();
		
		Account( String email , String password )
		{
			this.email = email;
			this.password = password;
		}
	}
	
	/** One request: its method, JSON body (empty when none) and the account of its Bearer token. */
	public static class Call
	{
		public String method;
		public JSONObject body;
		public Account account;
	}
	
	interface Endpoint
	{
		JSONObject handle( Call call ) throws Exception;
	}
	
	private static BackendServer instance;
	
	public final Map< String , Account > accounts = new ConcurrentHashMap<>();
	public final Map< String , Account > sessions = new ConcurrentHashMap<>();
	/** cardid -> the amount charged to the card, which validates it */
	public final Map< String , String > validationAmounts = new ConcurrentHashMap<>();
	/** Emails to which a password recovery mail was sent. */
	public final List< String > recoveryMails = new CopyOnWriteArrayList<>();
	
	private final HttpServer server;
	
	private BackendServer() throws Exception
	{
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1" , 0 ) , 0 );
		endpoint( "/api/register" , false , this::register );
		endpoint( "/api/login" , false , this::login );
		endpoint( "/api/recover" , false , this::recover );
		endpoint( "/api/user" , true , this::user );
		endpoint( "/api/recarga" , true , this::recarga );
		endpoint( "/api/recarga/history" , true , this::history );
		endpoint( "/api/card/list" , true , this::cardList );
		endpoint( "/api/card/add" , true , this::cardAdd );
		endpoint( "/api/card/validate" , true , this::cardValidate );
		endpoint( "/api/card/remove" , true , this::cardRemove );
		server.start();
	}
	
	/** Starts the server once and points the app's base URL at it. */
	public static synchronized BackendServer start() throws Exception
	{
		if ( instance == null )
		{
			instance = new BackendServer();
		}
		System.setProperty( "recarga.api.url" , "http://127.0.0.1:" + instance.server.getAddress().getPort() );
		return instance;
	}
	
	/** A session token for the account, as the login gives it; the account is made if needed. */
	public String tokenFor( String email , String password )
	{
		return newSession( accounts.computeIfAbsent( email , e -> new Account( e , password ) ) );
	}
	
	String newSession( Account account )
	{
		String token = UUID.randomUUID().toString();
		sessions.put( token , account );
		return token;
	}
	
	private void endpoint( String path , boolean authenticated , Endpoint endpoint )
	{
		server.createContext( path , exchange -> {
			int status = 200;
			JSONObject answer;
			try
			{
				Call call = new Call();
				call.method = exchange.getRequestMethod();
				String body = read( exchange.getRequestBody() );
				call.body = body.isEmpty() ? new JSONObject() : new JSONObject( body );
				String auth = exchange.getRequestHeaders().getFirst( "Authorization" );
				call.account = auth == null ? null : sessions.get( auth.replaceFirst( "^Bearer " , "" ) );
				if ( authenticated && call.account == null )
				{
					status = 401;
					answer = failure( "auth.invalid" );
				}
				else
				{
					answer = endpoint.handle( call );
				}
			} catch ( Exception e )
			{
				status = 400;
				answer = failure( "request.invalid: " + e.getMessage() );
			}
			send( exchange , status , answer );
		} );
	}
	
	static JSONObject success( Object data ) throws Exception
	{
		return new JSONObject().put( "success" , true ).put( "data" , data == null ? JSONObject.NULL : data );
	}
	
	static JSONObject failure( String error )
	{
		try
		{
			return new JSONObject().put( "success" , false ).put( "data" , JSONObject.NULL ).put( "error" , error );
		} catch ( Exception e )
		{
			throw new IllegalStateException( e );
		}
	}
	
	private static String read( InputStream in ) throws java.io.IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo( out );
		return out.toString( StandardCharsets.UTF_8 );
	}
	
	private static void send( HttpExchange exchange , int status , JSONObject answer ) throws java.io.IOException
	{
		byte[] bytes = answer.toString().getBytes( StandardCharsets.UTF_8 );
		exchange.getResponseHeaders().set( "Content-Type" , "application/json" );
		exchange.sendResponseHeaders( status , bytes.length );
		try ( OutputStream out = exchange.getResponseBody() )
		{
			out.write( bytes );
		}
	}
	
	// POST /api/register {email, username, password, deviceid} -> data.token, or error "account.exists"
	private JSONObject register( Call call ) throws Exception
	{
		String email = call.body.getString( "email" );
		if ( accounts.putIfAbsent( email , new Account( email , call.body.getString( "password" ) ) ) != null )
		{
			return failure( "account.exists" );
		}
		return success( new JSONObject().put( "token" , newSession( accounts.get( email ) ) ) );
	}
	
	// POST /api/login {email, password} -> data.token, or error "auth.invalid"
	private JSONObject login( Call call ) throws Exception
	{
		Account account = accounts.get( call.body.getString( "email" ) );
		if ( account == null || !account.password.equals( call.body.getString( "password" ) ) )
		{
			return failure( "auth.invalid" );
		}
		return success( new JSONObject().put( "token" , newSession( account ) ) );
	}
	
	// POST /api/recover {email} -> the recovery mail is "sent" (kept in recoveryMails)
	private JSONObject recover( Call call ) throws Exception
	{
		String email = call.body.getString( "email" );
		if ( !accounts.containsKey( email ) )
		{
			return failure( "account.not_found" );
		}
		recoveryMails.add( email );
		return success( null );
	}
	
	// GET /api/user -> data {email, profile}
	private JSONObject user( Call call ) throws Exception
	{
		return success( new JSONObject().put( "email" , call.account.email ).put( "profile" , call.account.profile ) );
	}
	
	private static JSONObject rejection( String code , String message ) throws Exception
	{
		return new JSONObject().put( "success" , false ).put( "data" , JSONObject.NULL ).put( "code" , code ).put( "message" , message );
	}
	
	// POST /api/recarga {phone, packid, typeid, cardid, latitude, longitude, deviceid, days} -> data.recarga
	// {status "done", ...}, or code recarga.a (number), recarga.b (card), recarga.c (pack)
	private JSONObject recarga( Call call ) throws Exception
	{
		String phone = call.body.getString( "phone" );
		if ( !phone.matches( "\\d{10}" ) )
		{
			return rejection( "recarga.a" , "Número inválido" );
		}
		JSONObject card = call.account.cards.get( call.body.getString( "cardid" ) );
		if ( card == null || !card.getString( "status" ).equalsIgnoreCase( "active" ) )
		{
			return rejection( "recarga.b" , "Tarjeta no válida" );
		}
		JSONObject pack = null;
		JSONArray catalogue = new JSONArray( new String( Files.readAllBytes( Paths.get( "src/main/res/raw/js_packages.json" ) ) , StandardCharsets.UTF_8 ) );
		for ( int i = 0 ; i < catalogue.length() ; i++ )
		{
			if ( String.valueOf( catalogue.getJSONObject( i ).getInt( "pack_id" ) ).equals( call.body.getString( "packid" ) ) )
			{
				pack = catalogue.getJSONObject( i );
			}
		}
		if ( pack == null )
		{
			return rejection( "recarga.c" , "Paquete no disponible" );
		}
		SimpleDateFormat iso = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" );
		iso.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		JSONObject recharge = new JSONObject()
				.put( "recargaid" , String.valueOf( call.account.recharges.size() + 1 ) )
				.put( "paymentid" , UUID.randomUUID().toString() )
				.put( "phone" , phone )
				.put( "typeid" , call.body.getString( "typeid" ) )
				.put( "description" , "Recarga " + pack.getString( "name" ) )
				.put( "packid" , call.body.getString( "packid" ) )
				.put( "status" , "done" )
				.put( "created" , iso.format( new Date() ) )
				.put( "name" , pack.getString( "name" ) )
				.put( "days" , String.valueOf( pack.getInt( "days" ) ) );
		call.account.recharges.add( recharge );
		return success( new JSONObject().put( "recarga" , recharge ) );
	}
	
	// GET /api/recarga/history -> data [recharge...]
	private JSONObject history( Call call ) throws Exception
	{
		return success( new JSONArray( call.account.recharges ) );
	}
	
	// GET /api/card/list -> data [{cardid, status, number, type}]
	private JSONObject cardList( Call call ) throws Exception
	{
		return success( new JSONArray( call.account.cards.values() ) );
	}
	
	// POST /api/card/add {number, name, cvv2, expmm, expyy} -> data {cardid, status "validating",
	// number (last four digits), type}; a small amount is charged to the card to validate it
	private JSONObject cardAdd( Call call ) throws Exception
	{
		String number = call.body.getString( "number" );
		if ( !number.matches( "\\d{15,16}" ) || !call.body.getString( "cvv2" ).matches( "\\d{3,4}" )
				|| !call.body.getString( "expmm" ).matches( "0[1-9]|1[0-2]" ) || !call.body.getString( "expyy" ).matches( "\\d{2}" ) )
		{
			return failure( "card.invalid" );
		}
		String type = number.startsWith( "4" ) ? "VISA" : number.startsWith( "5" ) ? "MAST" : "AMEX";
		JSONObject card = new JSONObject().put( "cardid" , UUID.randomUUID().toString() ).put( "status" , "validating" )
				.put( "number" , number.substring( number.length() - 4 ) ).put( "type" , type );
		call.account.cards.put( card.getString( "cardid" ) , card );
		validationAmounts.put( card.getString( "cardid" ) , String.valueOf( 1 + new java.util.Random().nextInt( 99 ) ) );
		return success( card );
	}
	
	// POST /api/card/validate {cardid (else the account's validating card), amount} -> data {valid};
	// a valid card becomes active
	private JSONObject cardValidate( Call call ) throws Exception
	{
		JSONObject card = null;
		for ( JSONObject each : call.account.cards.values() )
		{
			if ( call.body.has( "cardid" ) ? each.getString( "cardid" ).equals( call.body.getString( "cardid" ) ) : each.getString( "status" ).equals( "validating" ) )
			{
				card = each;
			}
		}
		if ( card == null )
		{
			return failure( "card.not_found" );
		}
		boolean valid = call.body.getString( "amount" ).equals( validationAmounts.get( card.getString( "cardid" ) ) );
		if ( valid )
		{
			card.put( "status" , "active" );
		}
		return success( new JSONObject().put( "valid" , valid ) );
	}
	
	// POST /api/card/remove {cardid} -> data {removed}
	private JSONObject cardRemove( Call call ) throws Exception
	{
		return success( new JSONObject().put( "removed" , call.account.cards.remove( call.body.getString( "cardid" ) ) != null ) );
	}
}
