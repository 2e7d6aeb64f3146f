/*
 * Acts as the app-wide holder: it lazily builds settings, subscription manager, database and sync
 * manager, and listens to sync state and database updates. Lifecycle callbacks record the started
 * activity and a started-activity count. A Handler check loop runs every 15 seconds while the sync
 * state is 1 or 2, bound to one activity and cancelled when that activity pauses. Activities
 * listed through trackActivity are all finished once none are started, unless the newest is a
 * currency chooser. Uncaught exceptions are written to the file log before going to the previous
 * handler.
 */
package com.alreren.spender.application;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.alreren.spender.activity.currency_chooser.AccountCurrencyChooserActivity;
import com.alreren.spender.activity.currency_chooser.AppCurrencyChooserActivity;
import com.alreren.spender.activity.main.MainActivity;
import com.alreren.spender.activity.sync.SyncLoginUserActivity;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import app.billing.subscription.SubscriptionManager;
import app.database.FinanceDatabase;
import app.log.FileLogger;
import app.network.SyncManager;
import app.settings.Settings;
import app.spender.core.ui.SyncAwareActivity;
import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class Spender extends Application implements SyncManager.SyncListener, FinanceDatabase.ChangeListener
{

	Settings settings;
	SubscriptionManager subscriptionManager;
	SyncManager syncManager;
	FinanceDatabase database;

    /**
     * Registered in onCreate and unregistered in onTerminate.
     */
    ActivityTracker lifecycleCallbacks = new ActivityTracker();
    /**
     * Filled by trackActivity in the order added, with MainActivity left out; emptied when no
     * activity remains started.
     */
    ArrayList<Activity> activityStack = new ArrayList<Activity>();

	Thread.UncaughtExceptionHandler defaultExceptionHandler;

	/**
	 * The last started activity, cleared when it stops; onStateChanged binds the sync check to it.
	 */
	Activity currentActivity;
	/**
	 * The activity the sync check loop belongs to; pausing it cancels the loop.
	 */
	Activity syncTaskActivity;


	/**
	 * Set in onCreate, so getInstance returns null before that.
	 */
	static Spender instance;

	public static Spender getInstance()
	{
		return instance;
	}

	public SubscriptionManager getSubscriptionManager()
	{
		// Built on first use, which also creates the settings through getSettings.
		if(subscriptionManager == null)
			subscriptionManager = new SubscriptionManager(this.getSettings());

		return subscriptionManager;
	}

	public void showToast(int resId)
	{
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	public void trackActivity(Activity activity)
	{
		// MainActivity is never listed, so the background close never finishes it.
		if(activity instanceof MainActivity)
			return;

		activityStack.add(activity);
	}

	@Override
	public void onChanged(FinanceDatabase database)
	{

	}

	@Override
	public void onDatabaseUpdated(FinanceDatabase database, int base, int updatedBase, boolean periodicalLogout)
	{
		// The subscription manager is enabled when the base before the update is below 3.
		if(base < 3)
			getSubscriptionManager().setEnabled(true);
	}

	@Override
	public void onStateChanged(SyncManager syncManager, int state)
	{
		// State 2 is forwarded to the current activity if it is sync-aware, except on the login
		// screen.
		if(state == 2){
			if((currentActivity instanceof SyncAwareActivity) && !(currentActivity instanceof SyncLoginUserActivity))
				((SyncAwareActivity) currentActivity).onSyncStateChanged();
		}
			
		// States 1 and 2 restart the check loop one second later, bound to the current activity;
		// with no started activity the method returns and any existing loop is left alone.
		if(state == 1 || state == 2){
			if(currentActivity == null)
				return;
			// Removing before posting leaves at most one pending copy of the task.
			handler.removeCallbacks(syncCheckTask);
			handler.postDelayed(syncCheckTask, 1000);
		    this.syncTaskActivity = currentActivity;
		} else {
			handler.removeCallbacks(syncCheckTask);
			this.syncTaskActivity = null;
		}
	}

	@Override
	public void onSynced(SyncManager syncManager, Date lastSyncDate)
	{

	}

	public FinanceDatabase getDatabase()
	{
		if(database == null)
		{
			database = new FinanceDatabase(this);
			// The app registers as listener once, when the database is first built.
			database.addListener(this);
		}
		return database;
	}

	public void untrackActivity(Activity activity)
	{
		// Removing an activity that is not listed changes nothing.
		activityStack.remove(activity);
	}

	@Override
	public void onFlagsChanged(SyncManager syncManager, int flags)
	{
		
	}

	public Settings getSettings()
	{
		if(settings == null)
			settings = new Settings(this);
		return settings;
	}

	public SyncManager getSyncManager()
	{
		if(syncManager == null)
		{
			// Creating the sync manager also forces the settings and the database to be
			// created.
			syncManager = new SyncManager(this.getSettings(), this.getDatabase());
			// Only the first call creates the manager, so the listener is added once.
			syncManager.addListener(this);
		}
		return syncManager;
	}

	public void startRateTimer()
	{
		// Uses the settings field directly, so getSettings must already have run; rate mode moves
		// from 0 to 1 only when storing the start date succeeds.
		settings.load();
		if(settings.isLoaded())
			if(settings.getRateMode() == 0)
				if(settings.setRateTimerStartDate(new Date()))
						settings.setRateMode(1);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		TwitterAuthConfig authConfig = new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		Fabric.with(this, new Twitter(authConfig), new Crashlytics());
		
		FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

		FileLogger.setEnabled(true);
		// The previous handler is kept so that after logging, a crash still gets its usual
		// handling.
		defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.UncaughtExceptionHandler userExceptionHandler = new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable throwable)
			{
				FileLogger.logException(throwable);
				defaultExceptionHandler.uncaughtException(thread, throwable);
			}
		};
		Thread.setDefaultUncaughtExceptionHandler(userExceptionHandler);
        registerActivityLifecycleCallbacks(lifecycleCallbacks);

		// Set before the getSyncManager call below, which builds settings, database and sync
		// manager.
		Spender.instance = this;

		getSyncManager().logActivity("StartApp");
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTerminate()
	{
		getSyncManager().logActivity("StopApp");
        unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        super.onTerminate();
	}

    /**
     * Created with the Application object, so posted tasks run on the looper of the thread that
     * built it.
     */
    Handler handler = new Handler();

    // Periodic sync check, reposted every 15 seconds while a session is active
    Runnable syncCheckTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Each run retries the pending login, checks sync only with an active subscription,
            // then reposts itself after 15 seconds until removeCallbacks stops it.
            getSyncManager().startPendingLogin();
			if(getSubscriptionManager().isActive())
				getSyncManager().checkSync();
            handler.postDelayed(this, 15000);
        }
    };

    public class ActivityTracker implements ActivityLifecycleCallbacks
    {

        /**
         * Started minus stopped activities; zero means none is on screen.
         */
        int activityCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
            // Only pausing the bound activity stops the loop; other pauses leave it running.
            if(activity == syncTaskActivity){
                handler.removeCallbacks(syncCheckTask);
				syncTaskActivity = null;
			}
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
			// On each resume with state 1 or 2, the loop restarts one second later and is bound to
			// this activity.
			int state = getSyncManager().getState();
            if(state == 1 || state == 2){
				handler.removeCallbacks(syncCheckTask);
				handler.postDelayed(syncCheckTask, 1000);
                syncTaskActivity = activity;
			}
			if(getSubscriptionManager().isActive())
				getSyncManager().checkDailyRates();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
        }

        @Override
        public void onActivityStarted(Activity activity)
        {
            // Always the most recently started activity.
            currentActivity = activity;
            activityCount++;
            if(getSubscriptionManager().isActive())
                getSubscriptionManager().refreshState();
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
            if(currentActivity == activity)
                currentActivity = null;
            activityCount--;
            // No started activities left: finish every tracked activity, unless the newest is a
            // currency chooser
            if(activityCount == 0 && activityStack.size() > 0){
                // For example, with tracked [A, B, C] and C not a chooser, the reversed list
                // finishes C, then B, then A.
                boolean realClose = true;
                Activity lastActivity = activityStack.get(activityStack.size()-1);
                if(lastActivity instanceof AppCurrencyChooserActivity || lastActivity instanceof AccountCurrencyChooserActivity)
                    realClose = false;
                if(realClose){
                    Collections.reverse(activityStack);
                    // The copy is iterated while the tracked list is already empty.
                    ArrayList<Activity> stackClone = (ArrayList<Activity>) activityStack.clone();
                    activityStack.clear();
                    for(Activity trackedActivity : stackClone)
                        trackedActivity.finish();
                }
            }
        }
    }
}
