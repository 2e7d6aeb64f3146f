/*
 * Runs paid data sync and the daily rates download end to end against a local SyncServer, and
 * shows that both stay off without a subscription. setUp starts the server and the app through
 * SyncTestSupport and keeps the app's SyncManager, its FinanceDatabase and the first account's row
 * id. Each test subscribes (or doesn't), creates an account on the server, and moves the main
 * looper's clock with advance so the app's session task fires. A second Device, with its own
 * database and preferences, logs into the same account to check what arrived.
 */
package com.alreren.spender.sync;

import static com.alreren.spender.JobsApp.EUR;
import static com.alreren.spender.JobsApp.USD;
import static com.alreren.spender.database.AccountItemsTest.addItem;
import static com.alreren.spender.sync.SyncTestSupport.advance;
import static com.alreren.spender.sync.SyncTestSupport.waitForSync;
import static com.alreren.spender.sync.SyncTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.alreren.spender.billing.BillingScreensTest;
import com.alreren.spender.R;
import com.alreren.spender.activity.statistic.StatisticActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import app.database.FinanceDatabase;
import app.model.Schedule;
import app.model.report.TransferFilter;
import app.network.SyncManager;

/** Paid-only data sync between two phones and the daily exchange rates, and the unpaid gate that keeps both off. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own server and app start.
     */
    final SyncTestSupport support = new SyncTestSupport();
    SyncManager syncManager;
    FinanceDatabase database;
    long accountId;

    @Before
    public void setUp() throws Exception {
        support.start();
        syncManager = support.syncManager();
        database = support.app.getDatabase();
        // The first account in the summaries; every item added in these tests goes there.
        accountId = database.getAccountSummaries().get(0).rowId;
    }

    @After
    public void tearDown() {
        support.stop();
    }

    /**
     * The saved balance of the account. An expense of 30 added through addItem reads back as -30.
     */
    float balance(FinanceDatabase database, long accountId) throws Exception {
        return database.getAccount(accountId).getSavedBalance();
    }

    @Test
    public void recordsUploadGetGlobalIdsAndReachASecondPhoneWithTheirEdits() throws Exception {
        BillingScreensTest.subscribeThroughStore();
        long food = database.getCategories(0).get(0).getId();
        // The item is added before login, so the first sync has an account and an item to upload.
        addItem(database, 0, food, accountId, 30f, new Date());
        support.registered("fay@example.com");
        support.activate("fay@example.com");

        // the app's session task runs the sync for a subscriber
        advance(1);
        waitForSync(syncManager);
        // A non-zero client id and null export results show the client registered with the server
        // and has no item or account still waiting to be sent.
        assertNotEquals(0, database.getClientId());
        assertNull(database.exportItems(database.getUserId()));
        assertNull(database.exportAccounts(database.getUserId()));

        SyncTestSupport.Device phone = new SyncTestSupport.Device(support.app, "phone-b");
        // This phone's manager isn't driven by the app's clock. The test waits for the active
        // state (2), then starts its sync by calling checkSync directly.
        phone.syncManager.login("fay@example.com", "secret", null);
        waitUntil(() -> phone.syncManager.getState() == 2);
        phone.syncManager.checkSync();
        waitForSync(phone.syncManager);
        // The second phone must end with exactly one account, with the first phone's default name
        // and a balance of -30, and with the same first category name.
        assertEquals(1, phone.database.getAccountCount());
        long phoneAccount = phone.database.getAccountSummaries().get(0).rowId;
        assertEquals(support.app.getString(R.string.my_account), phone.database.getAccount(phoneAccount).getName());
        assertEquals(-30f, balance(phone.database, phoneAccount), 0.001f);
        assertEquals(database.getCategories(0).get(0).getName(), phone.database.getCategories(0).get(0).getName());

        // modification dates are whole seconds and the later one wins: the edit comes a second
        // after the second phone's merge of its own default categories into the synced ones
        Thread.sleep(1100);
        // The single item in the account is the one added above. Saving its amount changes its
        // modification time, and that time must beat the second phone's.
        long itemId = database.loadTransactions(accountId, TransferFilter.ALL).get(0).id;
        Schedule edited = database.getItem(itemId);
        edited.setAmount(35f);
        database.saveItem(edited);
        // Fifteen seconds is the session task's repeat period, so its next run uploads the edit.
        advance(15);
        waitForSync(syncManager);

        // restartApp builds a fresh SyncManager over the same database. Its sync must pull the
        // edit, so the balance becomes -35.
        phone.restartApp().checkSync();
        waitForSync(phone.syncManager);
        assertEquals(-35f, balance(phone.database, phoneAccount), 0.001f);
    }

    @Test
    public void theDailyRatesDownloadStoresTheServersRatesForConversions() throws Exception {
        // The server holds a rate of 0.5 for EUR. The checks below read it both ways: USD to EUR
        // gives 0.5, and EUR to USD gives the inverse, 1 / 0.5 = 2.
        support.server.putRate(EUR, 0.5);
        BillingScreensTest.subscribeThroughStore();

        // each screen's resume checks the daily download
        Robolectric.buildActivity(StatisticActivity.class).setup();
        // The test waits until a rates date is saved and no request of type 11 is pending. One
        // more second then lets the delayed tasks due next run.
        waitUntil(() -> support.app.getSettings().getLastRatesDate() != null && syncManager.getRequestByType(11) == null);
        advance(1);

        assertEquals(0.5f, database.calculateRate(USD, EUR, new Date()).rate, 0.0001f);
        assertEquals(2f, database.calculateRate(EUR, USD, new Date()).rate, 0.0001f);
    }

    @Test
    public void withoutASubscriptionNeitherDataSyncNorRatesRunUntilAPurchase() throws Exception {
        // Same data and account as the paid test, but no purchase is made.
        addItem(database, 0, database.getCategories(0).get(0).getId(), accountId, 30f, new Date());
        support.registered("gus@example.com");
        support.activate("gus@example.com");

        Robolectric.buildActivity(StatisticActivity.class).setup();
        // Two 16-second steps pass the session task's 15-second period at least twice. The short
        // real sleep lets worker threads answer, and a last looper step handles their replies.
        advance(16);
        advance(16);
        Thread.sleep(300);
        advance(1);
        // A client id of 0, an export still pending and no rates date show that nothing was sent
        // and nothing was downloaded.
        assertEquals(0, database.getClientId());
        assertNotNull(database.exportItems(database.getUserId()));
        assertNull(support.app.getSettings().getLastRatesDate());

        // After the purchase, the next session run must start the sync with no new login.
        BillingScreensTest.subscribeThroughStore();
        advance(16);
        waitForSync(syncManager);
        assertNotEquals(0, database.getClientId());
        assertNull(database.exportItems(database.getUserId()));
    }
}
