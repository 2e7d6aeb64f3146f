/*
 * Creates a new account on the server. The constructor rejects null email, password or language.
 * prepareRequest sends {"u":{"e":email,"p":password},"l":language} through the base
 * handleResponse, and SyncManager.handleRegister later reads the resulting status.
 */
package app.network;

import org.json.JSONObject;

import app.log.FileLogger;
import app.util.Preconditions;

public class RegisterUserRequest
		extends ServerRequest
{
	String language;
	public RegisterUserRequest( String email,
	                            String password,
	                            String language )
	{
		super( email, password );
		Preconditions.checkNotNull( email );
		Preconditions.checkNotNull( password );
		Preconditions.checkNotNull( language );
		this.language = language;
	}
	@Override
	public String getRequestName()
	{
		return "registerUser";
	}
	@Override
	public int getRequestCode()
	{
		return 2;
	}
	@Override
	public void prepareRequest()
	{
		super.prepareRequest();
		try
		{
			JSONObject request = new JSONObject();
			JSONObject u = new JSONObject();
			u.put( "e", getUserEmail() );
			u.put( "p", getUserPassword() );
			request.put( "u", u );
			request.put( "l", language );
			handleResponse( request );
		}
		catch( Exception e )
		{
			// A failure while building the body marks the request bad (status 2) instead of
			// letting the exception escape.
			FileLogger.logException( e );
			setStatus( 2 );
		}
	}
}
