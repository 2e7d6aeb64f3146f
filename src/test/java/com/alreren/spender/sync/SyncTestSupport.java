/*
 * Shared fixture for the sync tests. It starts a SyncServer on a free port, points SyncManager's
 * static base URL at it and starts the main screen, and stop undoes all of that. Static helpers
 * pump Robolectric's main looper, either until a condition holds within 15 seconds of real time or
 * for a fixed span of looper time, because requests answer on worker threads and the session task
 * is delayed. Account helpers follow registration, the mailed link and activation, and Device
 * gives a second app instance with its own files on the same server.
 */
package com.alreren.spender.sync;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alreren.spender.JobsApp;
import com.alreren.spender.activity.main.MainActivity;
import com.alreren.spender.application.Spender;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.common.core.billing.util.BillingHelper;
import app.database.FinanceDatabase;
import app.network.SyncManager;
import app.settings.Settings;
import syncserver.SyncServer;

/** The stand-in sync server on a free loopback port, and the steps the sync tests share. */
class SyncTestSupport {
    /**
     * Not final: SyncStateTest replaces it when it restarts the server, so stop closes whichever
     * server is current.
     */
    SyncServer server;
    Spender app;

    /** The server, then the app from the launcher: Done and the main screen, which is returned. */
    MainActivity start() throws Exception {
        // Port 0 lets the server take any free port, and the URL is read back from it. It is set
        // before the main screen starts, so the app's first requests reach this server.
        server = SyncServer.start(0);
        SyncManager.baseUrl = server.getSyncUrl();
        app = (Spender) RuntimeEnvironment.getApplication();
        return JobsApp.startMain();
    }

    void stop() {
        // These settings are static and outlive the test, so they are reset here: billing approval
        // goes off, and the URL comes back from the spender.sync.url system property.
        BillingHelper.setPurchaseApproved(false);
        SyncManager.baseUrl = System.getProperty("spender.sync.url");
        // The server is null if start failed before creating it.
        if (server != null)
            server.stop();
    }

    SyncManager syncManager() {
        return app.getSyncManager();
    }

    /** Runs the main looper until the condition holds (requests finish on worker threads). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 seconds of wall-clock time. Each pass idles the main looper so
        // replies posted from worker threads are handled, checks the condition and sleeps 10 ms;
        // fail throws and ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(10);
        }
    }

    /** Lets the app's delayed tasks run (the session task runs 1 s after a state change, then every 15 s). */
    static void advance(long seconds) {
        // The looper clock moves forward by the span and every task due within it runs. For
        // example, advance(16) covers one 15-second repeat of the session task.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** Builds the screen the activity started last. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // followed only once. A different class, or nothing started, fails the test.
        assertTrue(next != null && next.getComponent().getClassName().equals(type.getName()));
        // The screen is built from the started intent so it receives the intent's extras. setup
        // runs create, start and resume.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown since the last reset.
        return dialog == null ? null : String.valueOf(Shadows.shadowOf(dialog).getMessage());
    }

    /** Opens the link of the server's last mail to the address, as the user would from the mail. */
    void openMailedLink(String email) throws Exception {
        // Takes the first http URL in the last mail to the address and fails if there is none.
        // Reading the whole body makes sure the server has handled the request before the method
        // returns.
        Matcher link = Pattern.compile("http://\\S+").matcher(server.lastMailTo(email));
        assertTrue(link.find());
        HttpURLConnection connection = (HttpURLConnection) new URL(link.group()).openConnection();
        try (InputStream in = connection.getInputStream()) {
            in.readAllBytes();
        }
    }

    /** Registration through the sync client: the account waits for its activation (state 1). */
    void registered(String email) throws Exception {
        // Always uses the password "secret" and the language "en", which the logins in the tests
        // rely on.
        syncManager().registerUser(email, "secret", "en", null);
        waitUntil(() -> syncManager().getState() == 1);
    }

    /** The mailed link, then the app's periodic activation check: the session becomes active (state 2). */
    void activate(String email) throws Exception {
        openMailedLink(email);
        advance(1);
        waitUntil(() -> syncManager().getState() == 2);
    }

    /** Waits until no step of the sync chain (registerSyncClient, getUserData, syncData) is in flight. */
    static void waitForSync(SyncManager manager) throws InterruptedException {
        // All three request types must be absent at once. The chain passes from one step to the
        // next, so checking only one could pass in a gap between steps.
        waitUntil(() -> manager.getRequestByType(8) == null && manager.getRequestByType(9) == null
                && manager.getRequestByType(10) == null);
    }

    /** Another phone: its own database file and preferences, the same app code. */
    static class Device {
        final Settings settings;
        final FinanceDatabase database;
        SyncManager syncManager;

        Device(Context app, String name) throws Exception {
            // Each database and preference file name gets this phone's name as a prefix, for
            // example "phone-b-" before the file name. This keeps its data apart from the app's
            // own files.
            Context context = new ContextWrapper(app) {
                @Override
                public File getDatabasePath(String file) {
                    return super.getDatabasePath(name + "-" + file);
                }

                @Override
                public SharedPreferences getSharedPreferences(String file, int mode) {
                    return super.getSharedPreferences(name + "-" + file, mode);
                }
            };
            settings = new Settings(context);
            database = new FinanceDatabase(context);
            // The database is opened before the first SyncManager is built over it.
            database.ensureOpen();
            restartApp();
        }

        /** A new start of the app on this phone: a new SyncManager over the same data. */
        SyncManager restartApp() {
            // Settings and database are kept, so a restart keeps the login and the data; only the
            // manager is new.
            syncManager = new SyncManager(settings, database);
            return syncManager;
        }
    }
}
