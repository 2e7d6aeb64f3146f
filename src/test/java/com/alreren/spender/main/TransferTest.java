/*
 * Covers the main screen's account list, which is shown only after a purchase. The first test adds
 * a EUR account beside the default USD one and opens the transfer screen through the list. It then
 * checks that each amount field converts into the other through the stored rate until the rate is
 * reset. It also checks that saving moves both balances and that the expense side appears in Today
 * and opens the transfer editor. The second test takes the list's add-account row, fills in the
 * account editor, hands its result back to the main screen, and checks that the new account
 * becomes the selected one.
 */
package com.alreren.spender.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alreren.spender.JobsApp;
import com.alreren.spender.billing.BillingScreensTest;
import com.alreren.spender.R;
import com.alreren.spender.activity.account.AccountEditorActivity;
import com.alreren.spender.activity.main.MainActivity;
import com.alreren.spender.activity.statistic.editor.TransferEditorFragment;
import com.alreren.spender.activity.today.TodayActivity;
import com.alreren.spender.activity.transfer.TransferActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import app.common.core.billing.util.BillingHelper;
import app.database.FinanceDatabase;
import app.model.Transaction;

/** The main screen's account list: a transfer between a USD and a EUR account, and a new account. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    /**
     * Clears the purchase that both tests make, so later tests start unpaid.
     */
    @After
    public void unpaid() {
        BillingHelper.setPurchaseApproved(false);
    }

    @Test
    public void transferConvertsThroughTheRateUnlessResetAndMovesBothBalances() throws Exception {
        FinanceDatabase database = JobsApp.database();
        JobsApp.startMain();
        // The currency indices are needed both to create the EUR account and to ask the database
        // for the USD-to-EUR rate.
        int usd = database.findCurrency("USD").index;
        int eur = database.findCurrency("EUR").index;
        // The sequence is one past the current maximum, so "Bank" sorts after the existing
        // account. This is why openTransfer finds the transfer row at position 2.
        database.saveAccount(new Transaction("Bank", eur, 1f, null, database.getMaxAccountSequence() + 1));
        // the account list is a paid feature: the test's own purchase through the billing screens
        BillingScreensTest.subscribeThroughStore();
        // the next start of the main screen lists both accounts
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        TransferActivity transfer = openTransfer(main);
        EditText from = transfer.findViewById(R.id.at_amount_expense_edit_text);
        EditText to = transfer.findViewById(R.id.at_amount_incomes_edit_text);
        // The expected conversion factor is the one the database gives for today's date, so the
        // test does not depend on any fixed rate. For example, with a rate of 0.9, typing 100 on
        // the USD side must give 90.
        float rate = database.calculateRate(usd, eur, new Date()).rate;

        // Focus decides which field is the source. The conversion runs from the focused field into
        // the other one.
        from.requestFocus();
        // a lone decimal point, as typing ".5" begins, is no amount yet
        from.setText(".");
        assertEquals("", to.getText().toString());
        from.setText("100");
        assertEquals(100 * rate, Float.parseFloat(to.getText().toString()), 0.001f);
        to.requestFocus();
        to.setText("50");
        // The tolerance is looser here because 50 / rate is shown rounded.
        assertEquals(50 / rate, Float.parseFloat(from.getText().toString()), 0.01f);

        // After the reset, the two fields are no longer linked. Typing 100 on the USD side leaves
        // the EUR side at the 50 already typed, so the transfer records 100 out and 50 in.
        transfer.findViewById(R.id.at_adjust_reset_text_view).performClick();
        from.requestFocus();
        from.setText("100");
        // Removing ".0" lets the check accept both "50" and "50.0".
        assertEquals("50", to.getText().toString().replace(".0", ""));
        ((EditText) transfer.findViewById(R.id.at_note_edit_text)).setText("Savings");
        // The save control is found by its visible text and not by an id.
        JobsApp.findByText(transfer.getWindow().getDecorView(), transfer.getString(R.string.save)).performClick();
        assertTrue(transfer.isFinishing());

        // Summary 0 is the USD account and summary 1 is the EUR "Bank" account, in the order they
        // were created.
        assertEquals(-100f, database.getAccountSummaries().get(0).amount, 0.01f);
        assertEquals(50f, database.getAccountSummaries().get(1).amount, 0.01f);

        // the transfer's expense side is in today's expenses and opens the transfer editor
        TodayActivity today = TodayListTest.openToday(main);
        RecyclerView list = today.findViewById(R.id.at_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).findViewById(R.id.sit_main_container).performClick();
        // Runs the pending fragment transaction now, so the editor can be found by its tag in the
        // same step.
        today.getSupportFragmentManager().executePendingTransactions();
        assertTrue(today.getSupportFragmentManager().findFragmentByTag("transfer_edit") instanceof TransferEditorFragment);
    }

    @Test
    public void theAccountListsLastRowAddsAnAccountThatTheMainScreenThenSelects() throws Exception {
        JobsApp.startMain();
        // Payment happens before the main screen is built again, because the account list is only
        // offered to paid users.
        BillingScreensTest.subscribeThroughStore();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity main = controller.get();
        main.findViewById(R.id.am_account_text_view).performClick();
        JobsApp.idle(500);
        RecyclerView accounts = main.findViewById(R.id.am_accounts_recycler_view);
        // one account: no transfer row, then the add-account row
        assertEquals(2, accounts.getAdapter().getItemCount());
        accounts.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The editor is started for a result, which is why the result intent is taken from the
        // for-result record.
        Intent open = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AccountEditorActivity.class.getName(), open.getComponent().getClassName());

        AccountEditorActivity editor = Robolectric.buildActivity(AccountEditorActivity.class, open).setup().visible().get();
        ((EditText) editor.findViewById(R.id.aae_name_edit_text)).setText("Travel");
        editor.onDoneButtonClick(null);
        // The editor's result code and intent are passed back to the main screen by hand, since
        // Robolectric does not route them.
        Shadows.shadowOf(main).receiveResult(open, Shadows.shadowOf(editor).getResultCode(), Shadows.shadowOf(editor).getResultIntent());
        // The pause and resume make the main screen reload, so the new account's name shows as the
        // selected account.
        controller.pause().resume();
        assertEquals("Travel", ((TextView) main.findViewById(R.id.am_account_text_view)).getText().toString());
    }

    /**
     * Needs two accounts already saved and a paid state. Otherwise the item count assertion fails
     * before any click.
     */
    static TransferActivity openTransfer(MainActivity main) {
        main.findViewById(R.id.am_account_text_view).performClick();
        JobsApp.idle(500);
        RecyclerView accounts = main.findViewById(R.id.am_accounts_recycler_view);
        // two accounts, the transfer row, the add-account row
        assertEquals(4, accounts.getAdapter().getItemCount());
        accounts.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(TransferActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TransferActivity.class, intent).setup().visible().get();
    }
}
