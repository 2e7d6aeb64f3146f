/*
 * Drives the account and sync lifecycle. It persists a three-state account status and the
 * credentials in Settings, and sends every server request through sendRequest with itself as
 * listener. onRequestFinish dispatches each finished request by its code. Sync runs as a chain:
 * checkSync registers a client or fetches user data, handleUserData imports the data and uploads
 * local changes, and handleSyncData fetches again. The syncing flag blocks overlapping chains, and
 * listeners hear of state changes, import flags and completed syncs.
 */
package app.network;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import app.database.DatabaseException;
import app.database.FinanceDatabase;
import app.log.FileLogger;
import app.settings.Settings;
import app.util.Preconditions;
import com.alreren.spender.utils.InputValidator;

public class SyncManager implements ApiClient.ApiListener
{
	public static interface SyncListener
	{
		void onFlagsChanged( SyncManager manager,
		                     int flags );
		void onSynced( SyncManager manager,
		               Date syncDate );
		void onStateChanged( SyncManager manager,
		                     int state );
	}
	public static String baseUrl = System.getProperty( "spender.sync.url" );
	Settings settings;
	FinanceDatabase database;
	// 0 - logged out, 1 - waiting for activation, 2 - active user
	int state;
	String userId;
	String userKey;
	Date lastActivationCheck;
	/**
	 * lastSyncCheck and lastSyncCount record when checkSync last fired and the change count at
	 * that moment. An unchanged database is therefore not uploaded again before the one-minute
	 * timer runs out.
	 */
	Date lastSyncCheck;
	int lastSyncCount;
	ArrayList<SyncListener> listeners = new ArrayList<SyncListener>( 2 );
	/**
	 * Requests in flight, added in onRequestStart and removed in onRequestFinish. getRequestByType
	 * scans this list so a second activation check is not started while one is running.
	 */
	ArrayList<ApiClient> requests = new ArrayList<ApiClient>();
	/**
	 * True while a sync chain is in progress. It is set just before each chained request is sent
	 * and cleared at the start of each sync handler, so checkSync does not start a second chain.
	 */
	boolean syncing;
	GetRatesRequest ratesRequest;
	public void addListener( SyncListener listener )
	{
		Preconditions.checkNotNull( listener );
		listeners.add( listener );
	}
	public boolean removeListener( SyncListener listener )
	{
		Preconditions.checkNotNull( listener );
		// If a listener was added twice, only its first occurrence is removed.
		int index = listeners.indexOf( listener );
		boolean result;
		if( ( index != -1 ) )
		{
			listeners.remove( index );
			result = true;
		}
		else
		{
			result = false;
		}
		return result;
	}
	public ApiClient getRequestByType( int requestTypeId )
	{
		ApiClient request = null;
		// There is no early exit, so when several in-flight requests share a code, the last one in
		// the list is returned. The result is null when none match.
		for( ApiClient r : requests )
		{
			if( r.getRequestCode() == requestTypeId )
			{
				request = r;
			}
		}
		return request;
	}
	public SyncManager( Settings settings, FinanceDatabase database )
	{
		Preconditions.checkNotNull( settings );
		Preconditions.checkNotNull( database );
		this.settings = settings;
		this.database = database;
		// State and credentials are restored from Settings, which the private setters keep
		// current.
		state = settings.getSyncManagerState();
		userId = settings.getSyncUserEmail();
		userKey = settings.getSyncUserPassword();
	}
	public int getState()
	{
		return state;
	}
	private void setState( int state )
	{
		// Persists and notifies only on a real change, so repeated setState(2) calls fire no
		// events.
		if( state != this.state )
		{
			this.state = state;
			settings.setSyncManagerState( this.state );
			notifyStateChanged();
		}
	}
	void notifyFlagsChanged( int flags )
	{
		int notifyFlags;
		// Only bits 2, 4, 8 and 0x10 of the import result are forwarded. For example, flags 0x13
		// become 0x12, and a result with none of these bits notifies nobody.
		notifyFlags = ( ( flags & 2 ) != 0 ) ? 2
				: 0;
		if( ( flags & 4 ) != 0 )
		{
			notifyFlags |= 4;
		}
		if( ( flags & 8 ) != 0 )
		{
			notifyFlags |= 8;
		}
		if( ( flags & 0x10 ) != 0 )
		{
			notifyFlags |= 0x10;
		}
		if( notifyFlags != 0 )
		{
			// Listeners run over a copy of the list, so a listener that adds or removes listeners
			// during its callback does not disturb the loop.
			ArrayList<SyncListener> snapshot = (ArrayList<SyncListener>)listeners.clone();
			for( SyncListener listener : snapshot )
			{
				listener.onFlagsChanged( this, notifyFlags );
			}
		}
	}
	void notifySynced()
	{
		ArrayList<SyncListener> snapshot = (ArrayList<SyncListener>)listeners.clone();
		for( SyncListener listener : snapshot )
		{
			listener.onSynced( this, getLastSyncTime() );
		}
	}
	void notifyStateChanged()
	{
		ArrayList<SyncListener> snapshot = (ArrayList<SyncListener>)listeners.clone();
		for( SyncListener listener : snapshot )
		{
			listener.onStateChanged( this, getState() );
		}
	}
	private void onSynced( Date syncDate )
	{
		Preconditions.checkNotNull( syncDate );
		try
		{
			// If storing the date fails, the exception is logged and listeners are not told.
			database.setLastSyncDate( syncDate );
			notifySynced();
		}
		catch( DatabaseException e )
		{
			FileLogger.logException( e );
		}
	}
	public Date getLastSyncTime()
	{
		Date time = null;
		// The result is null outside state 2, and also when the database read fails.
		if( getState() == 2 )
		{
			try
			{
				time = database.getLastSyncDate();
			}
			catch( DatabaseException e )
			{
				FileLogger.logException( e );
			}
		}
		return time;
	}
	public String getUserId()
	{
		return userId;
	}
	private void setUserId( String userId )
	{
		this.userId = userId;
		settings.setSyncUserEmail( this.userId );
	}
	private String getUserKey()
	{
		return userKey;
	}
	private void setUserKey( String userKey )
	{
		this.userKey = userKey;
		settings.setSyncUserPassword( this.userKey );
	}
	private boolean matchesUser( ApiClient r )
	{
		// Handlers use this to ignore replies to requests issued under other credentials, for
		// example before a logout or a different login.
		return InputValidator.areEqual( r.getUserEmail(), getUserId() )
				&& InputValidator.areEqual( r.getUserPassword(), getUserKey() );
	}
	/**
	 * At most one rates request at a time; handleRates clears it. Math.abs means a stored date
	 * more than a day in the future also triggers. 24 h = 86,400,000 ms.
	 */
	public void checkDailyRates()
	{
		if( ratesRequest == null )
		{
			boolean check;
			final Date lastRatesDate = settings.getLastRatesDate();
			Date now = new Date();
			check = ( ( lastRatesDate == null )
					|| ( Math.abs( now.getTime() - lastRatesDate.getTime() ) > ( 24 * 60 * 60 * 1000 ) ) );
			if( check )
			{
				final String dateSQL = database.getDateFormat().format( now );
				// if rates are not checked, download the latest version
				ratesRequest = new GetRatesRequest( dateSQL );
				sendRequest( ratesRequest );
			}
		}
	}
	public void checkSync()
	{
		// Nothing starts unless the user is active, no chain is running and the database has no
		// pending change.
		if( ( getState() == 2 ) && ( !syncing )
				&& ( !database.hasPendingChange() ) )
		{
			boolean checkOverdue = false, fireSync = false;
			try
			{
				// A sync fires at once when there are modified records and the change count
				// differs from the one saved at the last fired check. A database error here counts
				// as no change.
				fireSync = ( database.hasModifiedRecords() )
						&& ( lastSyncCount != database.getChangeCount() );
			}
			catch( Exception e )
			{
				FileLogger.logException( e );
			}
			if( !fireSync )
			{
				// Otherwise the first call fires, and later calls fire only when more than one
				// minute has passed since the last fired check. With the last check at t, a call
				// at t+30 s does nothing and a call at t+65 s fires.
				checkOverdue = ( lastSyncCheck == null );
				if( ( !checkOverdue ) && ( lastSyncCheck != null ) )
				{
					fireSync = new Date( lastSyncCheck.getTime() + 1 * 60 * 1000 )
							.compareTo( new Date() ) < 0;
				}
			}
			if( checkOverdue || fireSync )
			{
				// The time and change count are recorded before sending. A failed request is
				// therefore not retried until the count changes again or a minute passes.
				lastSyncCheck = new Date();
				lastSyncCount = database.getChangeCount();
				try
				{
					long clientId = database.getClientId();
					ServerRequest query;
					// A client id of 0 means no client is registered on the server. handleError
					// resets the id to 0 on code 401, which sends the next check down this branch.
					if( clientId == 0 )
					{
						syncing = true;
						// new user wants to synchronize, register client on
						// server side
						query = new RegisterSyncClientRequest( getUserId(), getUserKey() );
					}
					else
					{
						long userVersion = database.getUserRevision();
						if( clientId == 0 )
						{
							return;
						}
						syncing = true;
						query = new GetUserDataRequest( getUserId(), getUserKey(), clientId,
								userVersion );
					}
					sendRequest( query );
				}
				catch( DatabaseException e )
				{
					FileLogger.logException( e );
				}
			}
		}
	}
	void sendRequest( ApiClient request )
	{
		Preconditions.checkNotNull( request );
		// Every request sent here reports back to this manager, even when a caller's listener was
		// also added.
		request.addListener( this );
		request.execute();
	}
	@Override
	public void onRequestStart( ApiClient request )
	{
		Preconditions.checkNotNull( request );
		requests.add( request );
	}
	@Override
	public void onRequestFinish( ApiClient request )
	{
		Preconditions.checkNotNull( request );
		// The request is removed before dispatch, so handlers that send follow-ups, and
		// getRequestByType, no longer see it. Codes without a case, such as 12, 6 or 4, are only
		// removed from the list.
		requests.remove( request );
		switch( request.getRequestCode() )
		{
			case 3 :
			{
				handleCheckActivation( (CheckActivationRequest)request );
				break;
			}
			case 2 :
			{
				handleRegister( (RegisterUserRequest)request );
				break;
			}
			case 5 :
			{
				// LoginRequest is a CheckActivationRequest subtype, but its code 5 routes it here
				// rather than to handleCheckActivation.
				handleLogin( (LoginRequest)request );
				break;
			}
			case 7 :
			{
				handleChangePassword( (ChangePasswordRequest)request );
				break;
			}
			case 8 :
			{
				handleRegisterSyncClient( (RegisterSyncClientRequest)request );
				break;
			}
			case 9 :
			{
				handleUserData( (GetUserDataRequest)request );
				break;
			}
			case 11 :
			{
				handleRates( (GetRatesRequest)request );
				break;
			}
			case 10 :
			{
				handleSyncData( (SyncDataRequest)request );
				break;
			}
			case 13 :
			{
				handleActivityLog( (ActivityLogRequest)request );
				break;
			}
		}
	}
	void handleChangePassword( ChangePasswordRequest request )
	{
		if( ( matchesUser( request ) ) )
		{
			// The stored key changes only for the current account while it is active. The activity
			// is logged whatever the outcome.
			if( request.getStatus() == ServerRequest.STATUS_OK_RESPONSE )
			{
				if( getState() == 2 )
				{
					setUserKey( request.getNewPassword() );
				}
			}
		}
		logActivity( "ChangePassword" );
	}
	void handleCheckActivation( CheckActivationRequest request )
	{
		if( ( matchesUser( request ) ) )
		{
			if( request.getStatus() == ServerRequest.STATUS_OK_RESPONSE )
			{
				// Only an account waiting for activation is promoted. The database user is set
				// before setState, so state listeners already see it as active.
				if( getState() == 1 )
				{
					try
					{
						JSONObject data = request.getResponseJson();
						if( data.has( "a" ) )
						{
							boolean active = data.getBoolean( "a" );
							if( active )
							{
								database.setActiveUser( getUserId() );
								setState( 2 );
							}
						}
					}
					catch( Exception e )
					{
						FileLogger.logException( e );
					}
				}
			}
			else if( request.getStatus() == ServerRequest.STATUS_ERROR_RESPONSE )
			{
				handleError( request, request.getErrorCode() );
			}
		}
	}
	void handleRates( GetRatesRequest request )
	{
		if( request.getStatus() == ServerRequest.STATUS_OK_RESPONSE )
		{
			if( ( request.getResponseJson() != null ) )
			{
				try
				{
					JSONObject data = request.getResponseJson();
					if( data.has( "a" ) )
					{
						// The rates date is stored as soon as the reply contains a list, before
						// any rate is imported.
						settings.setLastRatesDate( new Date() );
						JSONArray rates = data.getJSONArray( "a" );
						// The Handler posts to the calling thread's Looper. Imports run 100 ms
						// apart and the account rates are recomputed after the last one: with 3
						// rates, imports run at 0, 100 and 200 ms and the update at 300 ms.
						Handler handler = new Handler();
						for( int i = 0; ( i < rates.length() ); i += 1 )
						{
							final JSONObject item = rates.getJSONObject( i );
							handler.postDelayed( new Runnable(){
								@Override
								public void run()
								{
									database.importRate( item );
								}
							}, i * 100 );
						}
						if( rates.length() > 0 )
						{
							handler.postDelayed( new Runnable(){
								@Override
								public void run()
								{
									try
									{
										database.updateAccountRates();
									}
									catch( DatabaseException e )
									{
										FileLogger.logException( e );
									}
								}
							}, rates.length() * 100 );
						}
					}
				}
				catch( Exception e )
				{
					FileLogger.logException( e );
				}
			}
		}
		// Cleared whatever the outcome. After a failure the stored date is unchanged, so the next
		// checkDailyRates call tries again.
		ratesRequest = null;// allow the next rates request
	}
	/**
	 * After an upload the data is fetched again with the upload's mode + 1. From mode 0 the
	 * chain is fetch 0, upload 1, fetch 2, and mode 2 stops further uploads.
	 */
	void handleSyncData( SyncDataRequest request )
	{
		// Cleared first so that an error or an exception ends the chain. It is set again only when
		// the follow-up fetch is sent.
		syncing = false;
		if( ( matchesUser( request ) ) )
		{
			if( request.getStatus() == ServerRequest.STATUS_OK_RESPONSE )
			{
				try
				{
					onSynced( new Date() );
					long clientId = database.getClientId();
					long userVersion = database.getUserRevision();
					syncing = true;
					GetUserDataRequest query = new GetUserDataRequest( getUserId(), getUserKey(),
							clientId, userVersion );
					query.setSyncMode( request.getSyncMode() + 1 );
					sendRequest( query );
				}
				catch( Exception e )
				{
					FileLogger.logException( e );
				}
			}
			else if( request.getStatus() == ServerRequest.STATUS_ERROR_RESPONSE )
			{
				handleError( request, request.getErrorCode() );
			}
		}
	}
	void handleActivityLog( ActivityLogRequest request )
	{
	}
	void handleRegisterSyncClient( RegisterSyncClientRequest request )
	{
		syncing = false;
		if( ( matchesUser( request ) ) )
		{
			if( request.getStatus() == ServerRequest.STATUS_OK_RESPONSE )
			{
				// A client id in the reply is stored only while the account is active and only if
				// nonzero. The stored id is then read again, and the data fetch starts only if it
				// is nonzero.
				if( getState() == 2 )
				{
					try
					{
						JSONObject data = request.getResponseJson();
						if( data.has( "c" ) )
						{
							long clientId = data.getLong( "c" );
							if( clientId != 0 )
							{
								database.setClientId( clientId );
							}
						}
					}
					catch( Exception e )
					{
						FileLogger.logException( e );
					}
				}
				try
				{
					long clientId = database.getClientId();
					long userVersion = database.getUserRevision();
					if( clientId != 0 )
					{
						syncing = true;
						sendRequest( new GetUserDataRequest( getUserId(), getUserKey(), clientId,
								userVersion ) );
					}
				}
				catch( DatabaseException e )
				{
					FileLogger.logException( e );
				}
			}
			else if( request.getStatus() == ServerRequest.STATUS_ERROR_RESPONSE )
			{
				handleError( request, request.getErrorCode() );
			}
		}
	}
	void handleUserData( GetUserDataRequest request )
	{
		syncing = false;
		if( ( matchesUser( request ) ) )
		{
			if( request.getStatus() == ServerRequest.STATUS_OK_RESPONSE )
			{
				try
				{
					JSONObject data = request.getResponseJson();
					// The value importBackup returns is the flag set passed to listeners by
					// notifyFlagsChanged.
					int result = database.importBackup( data );
					notifyFlagsChanged( result );
					onSynced( new Date() );
					// Local data is uploaded only from modes 0 and 1, and only when at least one
					// export is non-null. The upload carries mode + 1.
					if( request.getSyncMode() < 2 )
					{
						long userId = database.getUserId();
						JSONObject budget = database.getBudgetJson();
						JSONArray categories = database.exportCategories( userId );
						JSONArray accounts = database.exportAccounts( userId );
						JSONArray items = database.exportItems( userId );
						JSONArray syncCurrencies = database.getUserCurrenciesJson();
						if( ( budget != null ) || ( categories != null ) || ( accounts != null )
						        || ( items != null ) || ( syncCurrencies != null ) )
						{
							JSONObject balance = database.getBalanceSummary();
							long clientId = database.getClientId();
							long userVersion = database.getUserRevision();
							syncing = true;
							SyncDataRequest query = new SyncDataRequest( getUserId(), getUserKey(),
									clientId, userVersion, balance, budget, categories, accounts,
									items, syncCurrencies );
							query.setSyncMode( request.getSyncMode() + 1 );
							sendRequest( query );
						}
					}
				}
				catch( Exception e )
				{
					FileLogger.logException( e );
				}
			}
			else if( request.getStatus() == ServerRequest.STATUS_ERROR_RESPONSE )
			{
				handleError( request, request.getErrorCode() );
			}
		}
	}
	void handleLogin( LoginRequest request )
	{
		if( request.getStatus() == ServerRequest.STATUS_OK_RESPONSE )
		{
			if( getState() == 0 )
			{
				try
				{
					boolean active = false;
					JSONObject data = request.getResponseJson();
					if( data.has( "a" ) )
					{
						active = data.getBoolean( "a" );
					}
					// Credentials are stored before setState, so listeners told of the new state
					// read the new user.
					setUserId( request.getUserEmail() );
					setUserKey( request.getUserPassword() );
					if( active )
					{
						database.setActiveUser( getUserId() );
						setState( 2 );
					}
					else
					{
						// The login worked but the account is not yet activated; startPendingLogin
						// polls from this state.
						setState( 1 );
					}
				}
				catch( Exception e )
				{
					FileLogger.logException( e );
				}
			}
			// Logged for every OK login, even one that arrives while not logged out.
			logActivity( "Login" );
		}
	}
	void handleRegister( RegisterUserRequest request )
	{
		if( request.getStatus() == ServerRequest.STATUS_OK_RESPONSE )
		{
			// A newly registered account always starts out waiting for activation.
			if( getState() == 0 )
			{
				setUserId( request.getUserEmail() );
				setUserKey( request.getUserPassword() );
				setState( 1 );
			}
			logActivity( "Register" );
		}
	}
	public void logout()
	{
		// State changes first, so state listeners still see the old user id. The activity log then
		// reports state 0.
		setState( 0 );
		setUserId( null );
		setUserKey( null );
		logActivity( "Logout" );
	}
	/**
	 * Polls activation at most every 30 s, with one check in flight at a time.
	 * lastActivationCheck holds the time of the last poll.
	 */
	public void startPendingLogin()
	{
		if( ( getState() == 1 ) )
		{
			boolean checkDue = lastActivationCheck == null;
			if( !checkDue )
			{
				checkDue = new Date( lastActivationCheck.getTime() + 30 * 1000 ).compareTo( new Date() ) < 0;
			}
			// A non-null result means an activation check is still in flight.
			if( ( checkDue ) && ( null == getRequestByType( 3 ) ) )
			{
				lastActivationCheck = new Date();
				sendRequest( new CheckActivationRequest( getUserId(), getUserKey() ) );
			}
		}
	}
	void handleError( ServerRequest request,
	                         int errorCode )
	{
		switch( errorCode )
		{
			case 201 :
			case 205 :
			{
				// Codes 201 and 205 log out only if the failing request used the current email and
				// password.
				if( ( InputValidator.areEqual( request.getUserEmail(), getUserId() ) )
				        && ( InputValidator.areEqual( request.getUserPassword(), getUserKey() ) ) )
				{
					logout();
				}
				break;
			}
			case 401 :
			{
				// Code 401 clears the client id for the current email, so the next checkSync
				// registers a new client.
				if( ( InputValidator.areEqual( request.getUserEmail(), getUserId() ) ) )
				{
					try
					{
						database.setClientId( 0 );
					}
					catch( DatabaseException e )
					{
						FileLogger.logException( e );
					}
				}
				break;
			}
		}
	}
	public void resendActivation( String language,
	                              ApiClient.ApiListener listener )
	{
		// Resending uses the stored credentials and is allowed only while waiting for activation.
		Preconditions.checkArgument( getState() == 1 );
		ResendActivationRequest request = new ResendActivationRequest( userId, userKey, language );
		if( listener != null )
		{
			request.addListener( listener );
		}
		sendRequest( request );
	}
	public void changePassword( String oldPassword,
	                            String newPassword,
	                            ApiClient.ApiListener listener )
	{
		Preconditions.checkNotNull( oldPassword );
		Preconditions.checkNotNull( newPassword );
		// The request carries the stored user id with the caller's old and new passwords. On
		// success, handleChangePassword stores the new one.
		ChangePasswordRequest request = new ChangePasswordRequest( getUserId(), oldPassword,
				newPassword );
		if( listener != null )
		{
			request.addListener( listener );
		}
		sendRequest( request );
	}
	public void restorePassword( String email,
	                             String language,
	                             ApiClient.ApiListener listener )
	{
		Preconditions.checkNotNull( email );
		// The address need not belong to the logged-in account. Code 6 has no case in
		// onRequestFinish, so only the caller's listener acts on the result.
		RestorePasswordRequest request = new RestorePasswordRequest( email, language );
		if( listener != null )
		{
			request.addListener( listener );
		}
		sendRequest( request );
	}
	public void login( String email,
	                   String password,
	                   ApiClient.ApiListener listener )
	{
		Preconditions.checkNotNull( email );
		Preconditions.checkNotNull( password );
		LoginRequest request = new LoginRequest( email, password );
		if( listener != null )
		{
			request.addListener( listener );
		}
		sendRequest( request );
	}
	public void registerUser( String email,
	                          String password,
	                          String language,
	                          ApiClient.ApiListener listener )
	{
		Preconditions.checkNotNull( email );
		Preconditions.checkNotNull( password );
		RegisterUserRequest request = new RegisterUserRequest( email, password, language );
		if( listener != null )
		{
			request.addListener( listener );
		}
		sendRequest( request );
	}
	public void sendFeedback( String email,
	                          String title,
	                          String message,
	                          ApiClient.ApiListener listener )
	{
		// No login is needed, and null fields are sent as empty strings.
		FeedbackRequest request = new FeedbackRequest( email, title, message );
		if( listener != null )
		{
			request.addListener( listener );
		}
		sendRequest( request );
	}
	/**
	 * Compares only the password, not the user id.
	 */
	public boolean isCurrentPassword( String password )
	{
		return InputValidator.areEqual( password, userKey );
	}
	public void logActivity( String action )
	{
		try
		{
			String deviceId = settings.getUniqueId();
			long clientId = database.getClientId();
			int state = getState();
			// The log entry carries the device id, client id and current state. Any failure,
			// including reading the client id, is only logged.
			ActivityLogRequest request = new ActivityLogRequest( deviceId, clientId, action, state );
			sendRequest( request );
		}
		catch( Exception e )
		{
			FileLogger.logException( e );
		}
	}
}
