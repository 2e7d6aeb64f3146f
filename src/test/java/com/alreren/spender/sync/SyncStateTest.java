/*
 * Checks how SyncManager's state, user id and client id move on each kind of server answer,
 * driving the client directly rather than through the settings screens. setUp starts the server
 * and the app and keeps the database, the first account and the first category. Helpers log in and
 * wait, bring a subscriber through a first completed sync, or replace the server with a new, empty
 * one. The tests provoke an answer from a second Device, another password restore or a server
 * restart, then advance the looper so the session task meets that answer on its next run.
 */
package com.alreren.spender.sync;

import static com.alreren.spender.database.AccountItemsTest.addItem;
import static com.alreren.spender.sync.SyncTestSupport.advance;
import static com.alreren.spender.sync.SyncTestSupport.follow;
import static com.alreren.spender.sync.SyncTestSupport.latestDialogMessage;
import static com.alreren.spender.sync.SyncTestSupport.waitForSync;
import static com.alreren.spender.sync.SyncTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.alreren.spender.billing.BillingScreensTest;
import com.alreren.spender.R;
import com.alreren.spender.activity.sync.SyncLoginUserActivity;
import com.alreren.spender.activity.sync.SyncRestorePasswordActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import app.database.FinanceDatabase;
import app.network.SyncManager;
import syncserver.SyncServer;

/** The sync state machine on each reply and error code of the server. */
@RunWith(RobolectricTestRunner.class)
public class SyncStateTest {
    final SyncTestSupport support = new SyncTestSupport();
    SyncManager syncManager;
    FinanceDatabase database;
    /**
     * accountId is the first account's row id, and food is the id of the first category of type 0;
     * every item added here uses both.
     */
    long accountId, food;

    @Before
    public void setUp() throws Exception {
        support.start();
        syncManager = support.syncManager();
        database = support.app.getDatabase();
        accountId = database.getAccountSummaries().get(0).rowId;
        food = database.getCategories(0).get(0).getId();
    }

    @After
    public void tearDown() {
        support.stop();
    }

    void login(String email) throws Exception {
        syncManager.login(email, "secret", null);
        // Waiting for request type 5 to leave the queue means the state read next already reflects
        // the server's answer.
        waitUntil(() -> syncManager.getRequestByType(5) == null);
    }

    /** A subscriber, logged in and synced once. */
    void syncedUser(String email) throws Exception {
        BillingScreensTest.subscribeThroughStore();
        support.registered(email);
        support.activate(email);
        // One second lets the session task run after activation and start the first sync.
        // waitForSync then waits out the whole chain.
        advance(1);
        waitForSync(syncManager);
    }

    /** The server on a new, empty start at another port, as if it had lost its data. */
    void serverStartsOver() throws Exception {
        // The old server is stopped first. Port 0 may bind a different port, so the new server's
        // URL is handed to the client.
        support.server.stop();
        support.server = SyncServer.start(0);
        SyncManager.baseUrl = support.server.getSyncUrl();
    }

    @Test
    public void loginAndActivationAnswersMoveTheState() throws Exception {
        support.registered("hal@example.com");
        // registered leaves state 1, and logout brings it to 0, so the login below must set the
        // state itself.
        syncManager.logout();
        assertEquals(0, syncManager.getState());

        // not activated yet: waiting
        login("hal@example.com");
        assertEquals(1, syncManager.getState());
        // the periodic check answering "not activated" keeps waiting
        advance(1);
        waitUntil(() -> syncManager.getRequestByType(3) == null);
        assertEquals(1, syncManager.getState());

        // The link activates the account on the server only. A fresh login then goes straight to
        // state 2.
        support.openMailedLink("hal@example.com");
        syncManager.logout();
        login("hal@example.com");
        assertEquals(2, syncManager.getState());
        assertEquals("hal@example.com", syncManager.getUserId());
    }

    @Test
    public void whileWaitingRestoreAnswers202AndAnActivationCheckAnswered201LogsOut() throws Exception {
        support.registered("ida@example.com");
        // The login screen is built on its own, without the settings tab, while the client is
        // still in state 1 from registered.
        SyncLoginUserActivity login = Robolectric.buildActivity(SyncLoginUserActivity.class).setup().get();
        login.onForgotPasswordButtonClick(null);
        SyncRestorePasswordActivity restore = follow(login, SyncRestorePasswordActivity.class);
        ((EditText) restore.findViewById(R.id.asrp_email_edit_text)).setText("ida@example.com");
        ShadowAlertDialog.reset();
        restore.onRestorePasswordButtonClick(null);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Restoring the password of an account that isn't activated shows the not-activated text
        // and leaves the client waiting.
        assertEquals(support.app.getString(R.string.error_type_user_not_activated), latestDialogMessage());
        assertEquals(1, syncManager.getState());

        // The new server doesn't know the account. The next periodic check leads the client to log
        // out, so the state becomes 0 and the user id is cleared.
        serverStartsOver();
        advance(1);
        waitUntil(() -> syncManager.getState() == 0);
        assertNull(syncManager.getUserId());
    }

    @Test
    public void aSyncAnswered205LogsOut() throws Exception {
        syncedUser("jon@example.com");
        // the password is restored from another phone
        syncManager.restorePassword("jon@example.com", "en", null);
        waitUntil(() -> syncManager.getRequestByType(6) == null);

        addItem(database, 0, food, accountId, 5f, new Date());
        // An added item and one 15-second period make the session task sync, and that sync's
        // answer logs this client out.
        advance(15);
        waitUntil(() -> syncManager.getState() == 0);
    }

    @Test
    public void aSyncAnswered401ForgetsTheClientIdAndTheNextSyncRegistersAgain() throws Exception {
        syncedUser("kim@example.com");
        assertNotEquals(0, database.getClientId());

        // The restarted server has no clients. The second phone registers and activates the same
        // address there, so the account exists again but this phone's client id doesn't.
        serverStartsOver();
        SyncTestSupport.Device phone = new SyncTestSupport.Device(support.app, "phone-b");
        phone.syncManager.registerUser("kim@example.com", "secret", "en", null);
        waitUntil(() -> phone.syncManager.getState() == 1);
        support.openMailedLink("kim@example.com");

        addItem(database, 0, food, accountId, 5f, new Date());
        advance(15);
        waitForSync(syncManager);
        // That sync's answer makes the client drop its client id to 0 while staying logged in
        // (state 2).
        assertEquals(0, database.getClientId());
        assertEquals(2, syncManager.getState());

        // Another item and another period bring a further sync, which registers the client again
        // and stores a new non-zero id.
        addItem(database, 0, food, accountId, 6f, new Date());
        advance(15);
        waitForSync(syncManager);
        assertNotEquals(0, database.getClientId());
    }
}
