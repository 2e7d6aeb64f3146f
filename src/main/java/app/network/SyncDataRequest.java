/*
 * Uploads the local account data for a registered sync client. The constructor captures the
 * credentials, client id, revision and the exported JSON pieces. prepareRequest assembles them
 * into one body and sends it through the base handleResponse. syncMode is not sent; it only tells
 * SyncManager which step of the sync chain this upload belongs to.
 */
package app.network;

import org.json.JSONArray;
import org.json.JSONObject;

import app.log.FileLogger;
import app.util.Preconditions;

public class SyncDataRequest
		extends ServerRequest
{
	final long clientId;
	final long version;
	final JSONObject balance;
	final JSONObject budget;
	final JSONArray categories;
	final JSONArray accounts;
	final JSONArray items;
	final JSONArray currencies;
	/**
	 * Defaults to 0. SyncManager sets it to the fetch's mode plus one before sending, and
	 * handleSyncData reads it back to number the next fetch.
	 */
	int syncMode;
	public SyncDataRequest( String userId,
	                        String userKey,
	                        long clientId,
	                        long version,
	                        JSONObject balance,
	                        JSONObject budget,
	                        JSONArray categories,
	                        JSONArray accounts,
	                        JSONArray items,
	                        JSONArray currencies )
	{
		super( userId, userKey );
		Preconditions.checkNotNull( userId );
		Preconditions.checkNotNull( userKey );
		// Only the client id is range-checked; version and the data parts may be any value,
		// including null parts.
		Preconditions.checkNonNegative( clientId );
		this.clientId = clientId;
		this.version = version;
		this.balance = balance;
		this.budget = budget;
		this.categories = categories;
		this.accounts = accounts;
		this.items = items;
		this.currencies = currencies;
	}
	@Override
	public String getRequestName()
	{
		return "syncData";
	}
	public void setSyncMode( int syncMode )
	{
		this.syncMode = syncMode;
	}
	@Override
	public int getRequestCode()
	{
		return 10;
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
			request.put( "c", clientId );
			request.put( "v", version );
			// Each optional part is added only when non-null, so a missing export leaves its key
			// out of the body rather than sending a JSON null.
			if( balance != null )
			{
				request.put( "b", balance );
			}
			if( budget != null )
			{
				request.put( "d", budget );
			}
			if( categories != null )
			{
				request.put( "cs", categories );
			}
			if( accounts != null )
			{
				request.put( "as", accounts );
			}
			if( items != null )
			{
				request.put( "is", items );
			}
			if( currencies != null )
			{
				request.put( "uc", currencies );
			}
			handleResponse( request );
		}
		catch( Exception e )
		{
			FileLogger.logException( e );
			setStatus( 2 );
		}
	}
	public int getSyncMode()
	{
		return syncMode;
	}
}
