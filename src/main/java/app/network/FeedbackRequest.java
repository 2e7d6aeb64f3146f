/*
 * Sends a feedback message to the server without any user credentials. prepareRequest builds a
 * flat JSON body from the three constructor strings and passes it to the overridden
 * handleResponse. That method posts the body and treats any completed transfer as success, without
 * reading the reply's result field.
 */
package app.network;

import org.json.JSONObject;

import app.log.FileLogger;
import app.util.Preconditions;

public class FeedbackRequest
		extends ServerRequest
{
	String email;
	String subject;
	String message;
	public FeedbackRequest( String email,
	                            String subject,
	                     String message )
	{
		super();
		this.email = email;
		this.subject = subject;
		this.message = message;
	}
	@Override
	public String getRequestName()
	{
		return "sendFeedback";
	}
	/**
	 * Unlike the base version, a completed transfer is always OK whatever the reply says, and any
	 * other transfer state is an error. Only an exception, such as an unparsable body, leaves
	 * status at 2.
	 */
	@Override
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
				status = ServerRequest.STATUS_OK_RESPONSE;
			}
			else
			{
				status = ServerRequest.STATUS_ERROR_RESPONSE;
			}
		}
		catch( Exception e )
		{
			FileLogger.logException( e );
		}
		
	}
	@Override
	public int getRequestCode()
	{
		return 12;
	}
	@Override
	public void prepareRequest()
	{
		super.prepareRequest();
		try
		{
			JSONObject request = new JSONObject();
			// Null inputs become empty strings, so every key is always present; rating is always
			// sent as 0.
			request.put( "email", email != null ? email : "" );
			request.put( "rating", 0 );
			request.put( "subject", subject != null ? subject : "" );
			request.put( "message", message != null ? message : "" );
			handleResponse( request );
		}
		catch( Exception e )
		{
			FileLogger.logException( e );
			setStatus( 2 );
		}
	}
	public String getEmail()
	{
		return email;
	}
	public String getMessage()
	{
		return message;
	}
}
