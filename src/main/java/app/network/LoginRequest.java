/*
 * Sends the activation-check request but reports code 5, which routes its result to the login
 * handler.
 */
package app.network;

public class LoginRequest extends CheckActivationRequest
{

	public LoginRequest( String userId,
	                     String userPassword )
	{
		super( userId, userPassword );
	}

	@Override
	public int getRequestCode()
	{
		return 5;
	}

}
