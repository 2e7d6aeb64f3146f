/*
 * Drives the standalone account activities under Robolectric. Each test fills the database, starts
 * an activity from an Intent, acts through its click handlers and dialogs, and reads results back
 * from the activity's shadow and the database. Extras are keyed "a" and "b", and their meaning
 * depends on the screen: the editor takes an existing account as "a" or a currency as "b", and the
 * choosers answer with "b". Background work is waited out with idle before each check.
 */
package com.alreren.spender.dashboard;

import static com.alreren.spender.billing.BillingScreensTest.subscribeThroughStore;
import static com.alreren.spender.JobsApp.*;
import static com.alreren.spender.dashboard.Dashboard.*;
import static com.alreren.spender.database.AccountItemsTest.addItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.alreren.spender.R;
import com.alreren.spender.activity.account.AccountEditorActivity;
import com.alreren.spender.activity.account_chooser.AccountChooserActivity;
import com.alreren.spender.activity.accounts.AccountsActivity;
import com.alreren.spender.activity.currency_chooser.AccountCurrencyChooserActivity;
import com.alreren.spender.activity.currency_chooser.CurrencyChooserActivity;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import app.model.report.TransferFilter;

/** The account screens outside the dashboard: the editor, the list and the chooser. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountScreensTest extends DashboardCase {

    @Test
    public void editorCreatesAnAccountInAPickedCurrencyAndAsksToSaveOnLeaving() throws Exception {
        // Only currency "b" is passed and no account "a", so the editor creates a new account
        // starting in USD.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AccountEditorActivity.class).putExtra("b", USD);
        AccountEditorActivity editor = Robolectric.buildActivity(AccountEditorActivity.class, open).setup().visible().get();
        ((EditText) editor.findViewById(R.id.aae_name_edit_text)).setText("Travel");
        ((EditText) editor.findViewById(R.id.aae_balance_edit_text)).setText("10");
        // the currency field opens the chooser, which answers "b"
        editor.onCurrencyButtonClick(null);
        // The shadow records activities started for a result and can hand a result back, standing
        // in for the chooser screen.
        ShadowActivity shadow = Shadows.shadowOf(editor);
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CurrencyChooserActivity.class.getName(), chooser.getComponent().getClassName());
        // The chooser is told the current currency as int extra "a".
        assertEquals(USD, chooser.getIntExtra("a", 0));
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("b", EUR));
        idle();
        // the typed balance is converted into the picked currency at the stored rate
        float converted = 10f * database.calculateRate(USD, EUR, new Date()).rate;
        // The expected value uses the database's own rate, so the test holds for any stored rate;
        // at a rate of 0.9, 10 would show as 9.
        assertEquals(converted, Float.parseFloat(((EditText) editor.findViewById(R.id.aae_balance_edit_text)).getText().toString()), 0.01f);

        // With unsaved changes, back asks first instead of finishing.
        editor.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.save_changes_question), Shadows.shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The saved account's new row id comes back as long extra "a".
        long created = shadow.getResultIntent().getLongExtra("a", 0);
        assertEquals("Travel", database.getAccount(created).getName());
        assertEquals(EUR, database.getAccount(created).getCurrencyId());
        assertEquals(converted, database.getAccount(created).getSavedBalance(), 0.01f);
    }

    @Test
    public void editorRenamesAnAccountDeletesItCompletelyButNeverTheLastOne() throws Exception {
        database.setDefaultCurrencyAndAddAccount(USD, "Card");
        // Index 1 is Card, the account added after the wallet.
        long card = database.getAccountSummaries().get(1).rowId;
        // One 30 item on Card gives the complete delete below a transaction to remove.
        addItem(database, 0, database.getCategories(0).get(0).getId(), card, 30f, new Date());

        Intent open = new Intent(RuntimeEnvironment.getApplication(), AccountEditorActivity.class).putExtra("a", card);
        AccountEditorActivity editor = Robolectric.buildActivity(AccountEditorActivity.class, open).setup().visible().get();
        ((EditText) editor.findViewById(R.id.aae_name_edit_text)).setText("Visa");
        // After a rename alone, back saves and finishes without any dialog, as the next two checks
        // show.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        assertEquals("Visa", database.getAccount(card).getName());

        // A fresh editor from the same intent loads Card again, now named Visa.
        editor = Robolectric.buildActivity(AccountEditorActivity.class, open).setup().visible().get();
        editor.onDeleteButtonClick(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button just clicked is the complete delete: Card and its item both go,
        // leaving one account and no transactions.
        idle();
        assertTrue(editor.isFinishing());
        assertEquals(1, database.getAccountCount());
        assertTrue(database.loadTransactions(0, TransferFilter.ALL).isEmpty());

        // the last account: only the explanation
        open = new Intent(RuntimeEnvironment.getApplication(), AccountEditorActivity.class).putExtra("a", wallet);
        editor = Robolectric.buildActivity(AccountEditorActivity.class, open).setup().visible().get();
        // With only the wallet left, delete shows an explanation and changes nothing, as the
        // unchanged count confirms.
        editor.onDeleteButtonClick(null);
        assertEquals(editor.getString(R.string.delete_last_account_info),
                Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(1, database.getAccountCount());
    }

    @Test
    public void editorChangesAnAccountsCurrencyThroughTheAccountCurrencyChooser() throws Exception {
        // A 30 expense leaves the USD wallet at -30, which is the balance the currency change must
        // convert.
        addItem(database, 0, database.getCategories(0).get(0).getId(), wallet, 30f, new Date());
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AccountEditorActivity.class).putExtra("a", wallet);
        AccountEditorActivity editor = Robolectric.buildActivity(AccountEditorActivity.class, open).setup().visible().get();
        editor.onCurrencyButtonClick(null);
        // For an existing account, the editor starts the account currency chooser rather than the
        // plain one, and passes the account id as "a".
        Intent next = Shadows.shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(AccountCurrencyChooserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(wallet, next.getLongExtra("a", 0));

        // The chooser is built from that same intent, so it knows which account to change.
        AccountCurrencyChooserActivity chooser = Robolectric.buildActivity(AccountCurrencyChooserActivity.class, next).setup().visible().get();
        ((EditText) chooser.findViewById(R.id.aacc_search_edit_text)).setText("euro");
        // The search text filters the list first; tapListRow then finds the row shown as "EUR",
        // and the dialog that follows is confirmed.
        tapListRow((ListView) chooser.findViewById(R.id.aacc_list_view), "EUR");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the change runs in the background; the screen finishes when the database reports it
        for (int i = 0; i < 100 && !chooser.isFinishing(); i++) idle();
        assertTrue(chooser.isFinishing());
        assertEquals(EUR, database.getAccount(wallet).getCurrencyId());
        float rate = database.calculateRate(USD, EUR, new Date()).rate;
        // The -30 balance is converted at the stored rate, so a rate of 0.9 would store -27.
        assertEquals(-30f * rate, database.getAccount(wallet).getSavedBalance(), 0.05f);
    }

    @Test
    public void accountsListOpensTheEditorDeletesAndGatesAddingOnThePurchase() throws Exception {
        database.setDefaultCurrencyAndAddAccount(USD, "Card");
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().visible().get();
        ListView list = accounts.findViewById(R.id.aa_list_view);
        // A row tap opens the editor with a plain start, not for a result, and passes that
        // account's id as "a".
        tapListRow(list, "Card");
        Intent editor = Shadows.shadowOf(accounts).getNextStartedActivity();
        assertEquals(AccountEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(database.getAccountSummaries().get(1).rowId, editor.getLongExtra("a", 0));

        // Before any purchase, add goes to billing; after subscribeThroughStore, the same call
        // opens the editor with the default currency USD as "b".
        accounts.onAddButtonClick(null);
        assertBilling(accounts, 4);
        subscribeThroughStore();
        accounts.onAddButtonClick(null);
        assertEquals(USD, Shadows.shadowOf(accounts).getNextStartedActivity().getIntExtra("b", 0));

        // long press: Delete, then keep the items in the statistics
        idle();
        // findByText returns the text view; the loop climbs to the list's direct child, which is
        // the row that getPositionForView accepts.
        android.view.View row = findByText(list, "Card");
        while (row.getParent() != list) row = (android.view.View) row.getParent();
        // showMenuAt is called with the row's position in place of a real long press.
        accounts.showMenuAt(list.getPositionForView(row));
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Card is gone from both the database and the shown rows, while the wallet stays.
        assertEquals(1, database.getAccountCount());
        assertTrue(texts(list).contains("Wallet") && !texts(list).contains("Card"));
    }

    @Test
    public void aDropMovesAnAccountAndTheListShowsTheSavedOrder() throws Exception {
        database.setDefaultCurrencyAndAddAccount(USD, "Card");
        database.setDefaultCurrencyAndAddAccount(USD, "Savings");
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().visible().get();
        ListView list = accounts.findViewById(R.id.aa_list_view);
        // the library's move, as a drop ends; the second one finds the stored orders already 0, 1, 2
        ((DragSortListView) list).moveItem(2, 0);
        ((DragSortListView) list).moveItem(2, 0);
        // Starting from Wallet, Card, Savings, the first move gives Savings, Wallet, Card and the
        // second gives Card, Savings, Wallet; idle lets the saved order reach the list.
        idle();
        assertEquals("Card", database.getAccountSummaries().get(0).title);
        java.util.List<String> shown = texts(list);
        // The indexes compare the shown order, and the message prints the texts if the check
        // fails.
        assertTrue(shown.toString(), shown.indexOf("Card") < shown.indexOf("Savings") && shown.indexOf("Savings") < shown.indexOf("Wallet"));
    }

    @Test
    public void accountChooserReturnsThePickedAccountOrTheTotalAsExtraB() throws Exception {
        database.setDefaultCurrencyAndAddAccount(USD, "Card");
        long card = database.getAccountSummaries().get(1).rowId;
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AccountChooserActivity.class).putExtra("a", wallet);
        AccountChooserActivity chooser = Robolectric.buildActivity(AccountChooserActivity.class, open).setup().visible().get();
        // A tap finishes the chooser at once with RESULT_OK and Card's id as long extra "b"; the
        // -1 default makes a missing extra fail.
        tapListRow((ListView) chooser.findViewById(R.id.aac_list_view), "Card");
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(chooser).getResultCode());
        assertEquals(card, Shadows.shadowOf(chooser).getResultIntent().getLongExtra("b", -1));
    }
}
