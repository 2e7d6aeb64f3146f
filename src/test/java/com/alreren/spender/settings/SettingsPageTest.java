/*
 * Checks the settings tab of the statistics screen under Robolectric: the row titles and what
 * tapping them does, first unpaid and then paid, and the share footer in the last row. Each test
 * starts the main screen through JobsApp, opens the settings tab through Dashboard and reads the
 * rows by adapter position. The paid test subscribes before the tab opens, so the rows are built
 * for a subscriber.
 */
package com.alreren.spender.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alreren.spender.billing.BillingScreensTest;
import com.alreren.spender.JobsApp;
import com.alreren.spender.dashboard.Dashboard;
import com.alreren.spender.R;
import com.alreren.spender.activity.currency_chooser.AppCurrencyChooserActivity;
import com.alreren.spender.activity.main.MainActivity;
import com.alreren.spender.activity.statistic.StatisticActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.common.core.billing.util.BillingHelper;

/** The settings tab's rows as they follow the subscription, and the share footer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

    @After
    public void tearDown() {
        // Purchase approval is set through a static call, so one test's purchase would carry into
        // the next test, which expects unpaid rows.
        BillingHelper.setPurchaseApproved(false);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that isn't laid out, so asking for
     * such a position throws a NullPointerException instead of failing an assertion.
     */
    static String title(RecyclerView rows, int position) {
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.sli_text_view)).getText().toString();
    }

    @Test
    public void unpaidRowsAreLockedAndOpenBillingOnTheirPage() {
        StatisticActivity dashboard = Dashboard.openSettingsTab(JobsApp.startMain()).get();
        RecyclerView rows = Dashboard.rows(dashboard);

        // Six items: the five titled rows checked below and the share footer at position 5, which
        // the share test uses.
        assertEquals(6, rows.getAdapter().getItemCount());
        assertEquals(dashboard.getString(R.string.synchronization), title(rows, 0));
        assertEquals(dashboard.getString(R.string.password), title(rows, 1));
        assertEquals(dashboard.getString(R.string.currency_converter), title(rows, 2));
        assertEquals(dashboard.getString(R.string.clear_all_data), title(rows, 3));
        assertEquals(dashboard.getString(R.string.write_review), title(rows, 4));

        // pages[row] is the billing page that tapping the row must open. For example, tapping row
        // 1 (password) must open billing on page 5, and row 2 (currency converter) on page 2.
        int[] pages = {0, 5, 2};
        for (int row = 0; row < pages.length; row++) {
            Dashboard.tapRow(dashboard, row);
            JobsApp.assertBilling(dashboard, pages[row]);
        }
    }

    @Test
    public void paidRowsOfferSyncPinSwitchAndCurrency() {
        MainActivity main = JobsApp.startMain();
        // The subscription is made after the main screen is up but before the settings tab opens,
        // so the tab builds its rows in the paid state.
        BillingScreensTest.subscribeThroughStore();
        StatisticActivity dashboard = Dashboard.openSettingsTab(main).get();
        RecyclerView rows = Dashboard.rows(dashboard);

        assertEquals(6, rows.getAdapter().getItemCount());
        assertEquals(dashboard.getString(R.string.synchronization), title(rows, 0));
        // For a subscriber, the password row's layout has a switch view. Only its presence is
        // checked.
        assertTrue(rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.slip_password_switch) != null);
        Dashboard.tapRow(dashboard, 2);
        Intent currency = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(AppCurrencyChooserActivity.class.getName(), currency.getComponent().getClassName());
        // getBooleanExtra defaults to false here, so a chooser started without the "c" extra fails
        // this assertion.
        assertTrue(currency.getBooleanExtra("c", false));
    }

    @Test
    public void shareButtonsHandTheTextToTheSystemShare() {
        StatisticActivity dashboard = Dashboard.openSettingsTab(JobsApp.startMain()).get();
        RecyclerView rows = Dashboard.rows(dashboard);
        String text = dashboard.getString(R.string.share_text);

        // Clicking the footer's first button must start a system chooser. It wraps a plain-text
        // ACTION_SEND intent that carries the share text and uses the app title as the subject.
        rows.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.as_share_facebook_button).performClick();
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(dashboard.getString(R.string.spender_title), send.getStringExtra(Intent.EXTRA_SUBJECT));

        rows.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.as_share_twitter_button).performClick();
        // Each click starts its own activity, so the next started intent is the second button's
        // chooser. Its wrapped text is the share text, then a space and a site address.
        send = shadowOf(dashboard).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text + " http://expense-tracker.example", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
