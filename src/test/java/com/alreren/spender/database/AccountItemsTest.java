/*
 * Tests for the first account, items and their edits, run against the database that JobsApp
 * builds. createFirstAccount and addItem copy the app's own steps for creating the first account
 * and saving an item, and the other test classes reuse them. balance reads the balance stored on
 * the account. The tests check that balances and per-type totals follow every insert, edit and
 * delete.
 */
package com.alreren.spender.database;

import static com.alreren.spender.JobsApp.EUR;
import static com.alreren.spender.JobsApp.USD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;

import app.database.FinanceDatabase;
import app.model.DatedCount;
import app.model.Expense;
import app.model.Schedule;
import app.model.Tag;
import app.model.Transaction;

/** First account, items, their edits and transfers, through FinanceDatabase as the app builds it. */
@RunWith(RobolectricTestRunner.class)
public class AccountItemsTest extends DatabaseCase {

    /** As LaunchActivity: the first account in the chosen currency, which becomes the app currency. */
    public static long createFirstAccount(FinanceDatabase database, int currencyId, String name) throws Exception {
        // Sets the default currency and adds the account together, so the new account is the only
        // row and index 0 is its id.
        database.setDefaultCurrencyAndAddAccount(currencyId, name);
        return database.getAccountSummaries().get(0).rowId;
    }

    /** As MainActivity.saveTransaction: an item in the selected currency on an account. */
    public static Schedule addItem(FinanceDatabase database, int itemType, long categoryId, long accountId, float amount, Date date) throws Exception {
        // The item's currency is the one currently selected, which is not always the target
        // account's currency.
        int currencyId = database.getSelectedCurrencyId();
        // This is the rate from the item currency into the app currency at this date. Its rate and
        // precision are stored on the item.
        DatedCount budgetRate = database.getAppCurrencyRate(currencyId, date);
        // Converts the item currency into the account's own currency, so the saved balance can be
        // kept in that currency.
        FinanceDatabase.Conversion subRate = database.calculateRate(currencyId, database.getAccount(accountId).getCurrencyId(), date);
        // The sequence is one past the current maximum, so each new item gets a higher sequence
        // than every existing one.
        Schedule schedule = new Schedule(0, itemType, categoryId, accountId, 0, amount, date, currencyId,
                budgetRate.rate, budgetRate.precision, subRate.rate, subRate.precision, null,
                database.getMaxItemSequence() + 1);
        // The caller still holds the same Schedule it passed in.
        database.addTransaction(schedule);
        return schedule;
    }

    static float balance(FinanceDatabase database, long accountId) throws Exception {
        return database.getAccount(accountId).getSavedBalance();
    }

    @Test
    public void firstAccountTakesTheChosenCurrency() throws Exception {
        // A fresh database is seeded with 6 expense categories (type 0) and 7 income categories
        // (type 1). Later tests pick categories by index from these lists.
        assertTrue(database.isNewlyCreated());
        assertEquals(6, database.getCategories(0).size());
        assertEquals(7, database.getCategories(1).size());

        // The test passes id 43 and then reads back the code "EUR" as the default currency.
        long accountId = createFirstAccount(database, 43, "Wallet");

        assertEquals(1, database.getAccountCount());
        Transaction account = database.getAccount(accountId);
        assertEquals("Wallet", account.getName());
        assertEquals(43, account.getCurrencyId());
        assertEquals(43, database.getDefaultCurrencyId());
        assertEquals("EUR", database.getDefaultCurrency().code);
        // the four user currencies: the chosen one plus USD, GBP, CHF
        ArrayList<Tag> others = database.getUserCurrencies();
        assertEquals(3, others.size());
    }

    @Test
    public void expenseAndIncomeMoveBalanceAndTotals() throws Exception {
        // Totals: expenses 30 + 12.5 = 42.5 and income 100, so the balance is 100 − 42.5 = 57.5.
        long accountId = createFirstAccount(database, USD, "Cash");
        long food = database.getCategories(0).get(0).getId();
        long salary = database.getCategories(1).get(0).getId();
        Date now = new Date();

        addItem(database, 0, food, accountId, 30f, now);
        addItem(database, 0, food, accountId, 12.5f, now);
        addItem(database, 1, salary, accountId, 100f, now);

        assertEquals(57.5f, balance(database, accountId), 0.001f);
        // Math.abs is used because expense totals may be stored with a negative sign.
        assertEquals(42.5f, Math.abs(database.getTotal(0, now)), 0.001f);
        assertEquals(100f, database.getTotal(1, now), 0.001f);
        Expense listed = database.getAccountSummaries().get(0);
        assertEquals(accountId, listed.rowId);
    }

    @Test
    public void itemEditAndDeleteRestoreBalance() throws Exception {
        long accountId = createFirstAccount(database, USD, "Cash");
        long food = database.getCategories(0).get(0).getId();
        addItem(database, 0, food, accountId, 30f, new Date());
        // The account's first listed item is the only one it holds.
        long itemId = database.loadTransactions(accountId, app.model.report.TransferFilter.ALL).get(0).id;

        Schedule item = database.getItem(itemId);
        assertEquals(30f, item.getAmount(), 0.001f);
        // Editing 30 to 50 must replace the old amount in the balance, not add to it, so the
        // balance moves from −30 to −50.
        item.setAmount(50f);
        assertTrue(database.saveItem(item));
        assertEquals(-50f, balance(database, accountId), 0.001f);
        assertEquals(50f, database.getItem(itemId).getAmount(), 0.001f);

        // Deleting the item takes its amount back out, which returns the balance to 0 and leaves
        // the account's list empty.
        assertTrue(database.deleteItem(itemId));
        assertEquals(0f, balance(database, accountId), 0.001f);
        assertTrue(database.loadTransactions(accountId, app.model.report.TransferFilter.ALL).isEmpty());
    }
}
