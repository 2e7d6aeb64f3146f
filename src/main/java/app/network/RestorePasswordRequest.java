/*
 * Asks the server to restore an account's password, identifying the account by email alone. It
 * uses the single-argument base constructor, so no password is held. The body is only
 * {"u":{"e":email},"l":language}.
 */
package app.network;

import org.json.JSONObject;

import app.log.FileLogger;
import app.util.Preconditions;

public class RestorePasswordRequest
		extends ServerRequest
{
	final String language;
	public RestorePasswordRequest( String email,
	                               String language )
	{
		super( email );
		Preconditions.checkNotNull( email );
		Preconditions.checkNotNull( language );
		this.language = language;
	}
	@Override
	public String getRequestName()
	{
		return "restorePassword";
	}
	@Override
	public int getRequestCode()
	{
		return 6;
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
			request.put( "u", u );
			request.put( "l", language );
			handleResponse( request );
		}
		catch( Exception e )
		{
			FileLogger.logException( e );
			setStatus( 2 );
		}
	}
}
