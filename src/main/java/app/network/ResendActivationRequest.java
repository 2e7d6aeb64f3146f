/*
 * Asks the server to send the activation message again for an account that is waiting for
 * activation. The body has the same shape as registration: credentials under "u" and the language
 * under "l". The base handleResponse sends it and classifies the reply.
 */
package app.network;

import org.json.JSONObject;

import app.log.FileLogger;
import app.util.Preconditions;

public class ResendActivationRequest
		extends ServerRequest
{
	final String language;
	public ResendActivationRequest( String login,
	                                String password,
	                                String language )
	{
		super( login, password );
		Preconditions.checkNotNull( login );
		Preconditions.checkNotNull( password );
		Preconditions.checkNotNull( language );
		this.language = language;
	}
	@Override
	public String getRequestName()
	{
		return "resendUserActivation";
	}
	@Override
	public int getRequestCode()
	{
		return 4;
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
			// A failure while building the body sets status 2, the same value handleResponse
			// leaves for an unusable reply.
			FileLogger.logException( e );
			setStatus( 2 );
		}
	}
}
