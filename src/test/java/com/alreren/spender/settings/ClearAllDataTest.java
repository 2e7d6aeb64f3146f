/*
 * Checks the settings tab's clear-all-data row. The test adds one item of each of two kinds to the
 * first account. The first confirmation dialog is cancelled with its neutral button, and the items
 * are checked to still be there. The second dialog is confirmed with its negative button. The test
 * then counts rows straight from the app's SQLite file and checks that both item tables are empty,
 * that the account's saved balance is zero and that a toast reports the deletion.
 */
package com.alreren.spender.settings;

import static com.alreren.spender.database.AccountItemsTest.addItem;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alreren.spender.JobsApp;
import com.alreren.spender.dashboard.Dashboard;
import com.alreren.spender.R;
import com.alreren.spender.activity.main.MainActivity;
import com.alreren.spender.activity.statistic.StatisticActivity;
import com.alreren.spender.application.Spender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import app.database.FinanceDatabase;

/** "Clear all data" on the settings tab, logged out of sync (the code's clearAllData branch). */
@RunWith(RobolectricTestRunner.class)
public class ClearAllDataTest {

    /**
     * Opens the app's "Spender" database file read-only on a separate connection, so the row count
     * does not go through FinanceDatabase. The table name is joined into the SQL, so only fixed
     * table names belong here. The cursor is closed by try-with-resources, and the file is closed
     * in finally.
     */
    static long count(String table) {
        SQLiteDatabase file = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("Spender").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = file.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            file.close();
        }
    }

    @Test
    public void confirmedClearDeletesEveryItemAndZeroesTheAccounts() throws Exception {
        MainActivity main = JobsApp.startMain();
        FinanceDatabase database = ((Spender) RuntimeEnvironment.getApplication()).getDatabase();
        // Both items go to the first account with today's date. One uses the first category of
        // getCategories(0) and the other the first of getCategories(1).
        long accountId = database.getAccountSummaries().get(0).rowId;
        addItem(database, 0, database.getCategories(0).get(0).getId(), accountId, 30f, new Date());
        addItem(database, 1, database.getCategories(1).get(0).getId(), accountId, 100f, new Date());
        assertEquals(2, count("item"));
        StatisticActivity dashboard = Dashboard.openSettingsTab(main).get();

        // Settings row 3 is the clear-all-data row.
        Dashboard.tapRow(dashboard, 3);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dashboard.getString(R.string.delete_transfers_expenses_incomes_balance_question),
                shadowOf(confirm).getMessage());
        // The neutral button leaves the data untouched, as the unchanged count of 2 shows.
        confirm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, count("item"));

        Dashboard.tapRow(dashboard, 3);
        // The negative button is the one that confirms the clear.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(0, count("item"));
        assertEquals(0, count("userItem"));
        // The account itself is kept and its saved balance is reset to zero.
        assertEquals(0f, database.getAccount(accountId).getSavedBalance(), 0f);
        assertEquals(dashboard.getString(R.string.all_data_were_deleted), ShadowToast.getTextOfLatestToast());
    }
}
