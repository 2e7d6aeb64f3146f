package com.alreren.spender.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import com.alreren.spender.application.Spender;

import app.database.FinanceDatabase;
import app.model.Schedule;

/** The sync round: export of modified records and import of the server's answer (network.md 2.4). */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    FinanceDatabase database;

    @Before
    public void setUp() throws Exception {
        database = ((Spender) RuntimeEnvironment.getApplication()).getCloudSyncManager();
        database.ensureOpen();
    }

    @After
    public void tearDown() throws Exception {
        database.close();
    }

    /** The server's getUserData answer after a syncData: each uploaded record back with a global id. */
    static JSONArray withGlobalIds(JSONArray uploaded, long firstGlobalId) throws Exception {
        JSONArray result = new JSONArray();
        for (int i = 0; i < uploaded.length(); i++) {
            JSONObject record = new JSONObject(uploaded.getJSONObject(i).toString());
            record.put("g", firstGlobalId + i);
            result.put(record);
        }
        return result;
    }

    @Test
    public void exportThenImportLinksGlobalIds() throws Exception {
        long accountId = AccountItemsTest.createFirstAccount(database, AccountItemsTest.USD, "Cash");
        long food = database.getCategories(0).get(0).getId();
        AccountItemsTest.addItem(database, 0, food, accountId, 30f, new Date());
        database.setActiveUser("user@example.com");
        long userId = database.getUserId();
        assertTrue(database.hasModifiedRecords());

        JSONArray categories = database.exportCategories(userId);
        JSONArray accounts = database.exportAccounts(userId);
        JSONArray items = database.exportItems(userId);
        assertEquals(13, categories.length());
        assertEquals(1, accounts.length());
        assertEquals(1, items.length());
        JSONObject item = items.getJSONObject(0);
        assertEquals(accountId, item.getLong("l"));
        assertEquals(food, item.getLong("c"));

        JSONObject answer = new JSONObject();
        answer.put("v", 7);
        answer.put("ac", AccountItemsTest.USD);
        answer.put("cs", withGlobalIds(categories, 100));
        answer.put("as", withGlobalIds(accounts, 200));
        JSONArray linkedItems = withGlobalIds(items, 300);
        JSONObject linkedItem = linkedItems.getJSONObject(0);
        linkedItem.put("b", 200);
        linkedItem.put("o", 100 + indexOf(categories, food));
        answer.put("is", linkedItems);

        database.importBackup(answer);

        assertEquals(7, database.getUserRevision());
        assertNull(database.exportItems(userId));
        assertEquals(-30f, AccountItemsTest.balance(database, accountId), 0.001f);

        // a later edit goes out under the global ids
        long itemId = database.loadTransactions(accountId, app.model.report.TransferFilter.ALL).get(0).id;
        Schedule edited = database.getItem(itemId);
        edited.setRate(35f);
        database.saveItem(edited);
        JSONObject changed = database.exportItems(userId).getJSONObject(0);
        assertEquals(300, changed.getLong("g"));
        assertEquals(200, changed.getLong("b"));
        assertEquals(100 + indexOf(categories, food), changed.getLong("o"));
        assertFalse(changed.has("i"));
    }

    @Test
    public void backupRestoresNewRecords() throws Exception {
        AccountItemsTest.createFirstAccount(database, AccountItemsTest.USD, "Cash");
        database.setActiveUser("user@example.com");
        String date = database.getDateFormat().format(new Date());

        JSONObject backup = new JSONObject("{\"v\":3,\"ac\":143,"
                + "\"cs\":[{\"g\":11,\"t\":1,\"n\":\"Royalties\",\"p\":4,\"e\":9,\"m\":\"" + date + "\"}],"
                + "\"as\":[{\"g\":21,\"n\":\"Savings\",\"o\":100,\"e\":3,\"m\":\"" + date + "\"}],"
                + "\"is\":[{\"g\":31,\"b\":21,\"o\":11,\"t\":1,\"a\":25,\"d\":\"" + date + "\",\"m\":\"" + date + "\"},"
                + "{\"g\":32,\"b\":21,\"o\":11,\"t\":0,\"a\":5,\"d\":\"" + date + "\",\"m\":\"" + date + "\"}]}");
        int flags = database.importBackup(backup);

        assertEquals(0x4 | 0x8 | 0x10, flags & (0x4 | 0x8 | 0x10));
        assertEquals(3, database.getUserRevision());
        assertEquals(2, database.getAccountCount());
        long savings = 0;
        for (app.model.Expense account : database.getAccounts2())
            if ("Savings".equals(database.getAccount(account.rowId).getOriginalTitle()))
                savings = account.rowId;
        assertEquals(120f, AccountItemsTest.balance(database, savings), 0.001f);
        assertEquals(2, database.loadTransactions(savings, app.model.report.TransferFilter.ALL).size());
        app.model.TrackedEntry royalties = CategoriesTest.find(database.getCategories(1), "Royalties");
        assertEquals(9, royalties.getStatus());
        // imported records are in step with the server
        assertNull(database.exportItems(database.getUserId()));
    }

    static int indexOf(JSONArray records, long localId) throws Exception {
        for (int i = 0; i < records.length(); i++)
            if (records.getJSONObject(i).optLong("i") == localId)
                return i;
        return -1;
    }
}
