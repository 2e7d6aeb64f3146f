/*
 * Tests that a sync backup with a category, an account and two items is restored. importBackup
 * returns flags, and three of their bits are checked. The user revision, the new account, its
 * balance and item count, and the category's sequence are read back afterwards. Finally, exporting
 * for the user gives null, meaning nothing imported is waiting to be sent.
 */
package com.alreren.spender.database;

import static com.alreren.spender.JobsApp.USD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;


/** The sync server's backup restores its records into the database. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends DatabaseCase {

    @Test
    public void backupRestoresNewRecords() throws Exception {
        AccountItemsTest.createFirstAccount(database, USD, "Cash");
        // The active user is set before the import, and exportItems later reads the id it
        // produces.
        database.setActiveUser("user@example.com");
        // All the "d" and "m" dates in the backup use the database's own format, so the import can
        // parse them.
        String date = database.getDateFormat().format(new Date());

        JSONObject backup = new JSONObject("{\"v\":3,\"ac\":143,"
                + "\"cs\":[{\"g\":11,\"t\":1,\"n\":\"Royalties\",\"p\":4,\"e\":9,\"m\":\"" + date + "\"}],"
                + "\"as\":[{\"g\":21,\"n\":\"Savings\",\"o\":100,\"e\":3,\"m\":\"" + date + "\"}],"
                + "\"is\":[{\"g\":31,\"b\":21,\"o\":11,\"t\":1,\"a\":25,\"d\":\"" + date + "\",\"m\":\"" + date + "\"},"
                + "{\"g\":32,\"b\":21,\"o\":11,\"t\":0,\"a\":5,\"d\":\"" + date + "\",\"m\":\"" + date + "\"}]}");
        int flags = database.importBackup(backup);

        // The mask keeps only bits 0x4, 0x8 and 0x10 and requires all three. Other bits in the
        // flags can be anything.
        assertEquals(0x4 | 0x8 | 0x10, flags & (0x4 | 0x8 | 0x10));
        // The revision comes from the backup's "v" value of 3.
        assertEquals(3, database.getUserRevision());
        // The accounts are the Cash account made above plus the restored Savings.
        assertEquals(2, database.getAccountCount());
        long savings = 0;
        // The restored account's row id is not known in advance, so it is found by name.
        for (app.model.Expense account : database.getAccountSummaries())
            if ("Savings".equals(database.getAccount(account.rowId).getName()))
                savings = account.rowId;
        // The expected 120 is the Savings record's "o" of 100, plus the "a" of 25 on the "t":1
        // item, minus the "a" of 5 on the "t":0 item.
        assertEquals(120f, AccountItemsTest.balance(database, savings), 0.001f);
        assertEquals(2, database.loadTransactions(savings, app.model.report.TransferFilter.ALL).size());
        app.model.TrackedEntry royalties = CategoriesTest.find(database.getCategories(1), "Royalties");
        // The sequence of 9 is the "e" value in the category record.
        assertEquals(9, royalties.getSequence());
        // imported records are in step with the server
        assertNull(database.exportItems(database.getUserId()));
    }
}
