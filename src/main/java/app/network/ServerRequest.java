/*
 * Base class for the account and sync calls. Subclasses build a JSON body in prepareRequest and
 * hand it to handleResponse, which sends it and reduces the reply to a status and an errorCode.
 * The status is 0 until sent, 2 for a bad or unusable reply, 3 for a server-reported error and 4
 * for success.
 */
package app.network;

import org.json.JSONObject;

import app.log.FileLogger;
import app.util.Preconditions;

public class ServerRequest extends ApiClient
{
	static final int STATUS_OK_RESPONSE = 4;
	static final int STATUS_ERROR_RESPONSE = 3;
	JSONObject response;
	int errorCode;
	int status = 0;
	public void setStatus( int status )
	{
		this.status = status;
	}
	public int getStatus()
	{
		return status;
	}
	public ServerRequest()
	{
		super();
	}
	public ServerRequest( String userEmail,
	                      String userPassword )
	{
		super( userEmail, userPassword );
	}
	public ServerRequest( String userEmail )
	{
		super( userEmail );
	}
	/**
	 * Success requires a completed transfer whose body has "r" equal to "s". A reply such as
	 * {"r":"f","e":{"c":201}} stores errorCode 201 and sets status 3. Every other case leaves
	 * status 2: a missing "r", "f" without a code, an incomplete transfer or a parse error. After
	 * a completed transfer, response holds the parsed body even when the status stays 2.
	 */
	protected void handleResponse( JSONObject json )
	{
		Preconditions.checkNotNull( json );
		status = 2;// bad response
		try
		{
			sendRequest( json.toString() );
			// 3: request completed
			if( getState() == 3 )
			{
				response = new JSONObject( getResponse() );
				String result;
				if( response.has( "r" ) )
				{
					result = response.getString( "r" );
					if( result.equals( "s" ) )
					{
						status = STATUS_OK_RESPONSE;
						return;
					}
					else if( result.equals( "f" ) )
					{
						if( response.has( "e" ) )
						{
							JSONObject error = response.getJSONObject( "e" );
							if( error.has( "c" ) )
							{
								errorCode = error.getInt( "c" );
								status = STATUS_ERROR_RESPONSE;
								FileLogger.logResponse( getResponse() );
								return;
							}
						}
					}
				}
			}
		}
		catch( Exception e )
		{
			FileLogger.logException( e );
		}
	}
	public int getErrorCode()
	{
		return errorCode;
	}
	public JSONObject getResponseJson()
	{
		return response;
	}
}
