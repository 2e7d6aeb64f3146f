/*
 * Asks the server to register this device as a sync client for the given account. prepareRequest
 * nests the credentials as {"u":{"e":email,"p":password}} and passes the body to the base
 * handleResponse, which sends it and sets status 4 or 3 from the reply.
 */
package app.network;

import org.json.JSONObject;

import app.log.FileLogger;
import app.util.Preconditions;

public class RegisterSyncClientRequest
		extends ServerRequest
{
	public RegisterSyncClientRequest(String userId,
	                                   String userKey)
	{
		super( userId, userKey );
		Preconditions.checkNotNull( userId );
		Preconditions.checkNotNull( userKey );
	}
	@Override
	public String getRequestName()
	{
		return "registerSyncClient";
	}
	@Override
	public int getRequestCode()
	{
		return 8;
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
			handleResponse( request );
		}
		catch( Exception e )
		{
			FileLogger.logException( e );
			setStatus( 2 );
		}
	}
}
