/*
 * Drives the Today screen opened from the main screen's Today button. The first test saves a 20
 * expense on the main screen, opens Today, then edits that row's amount and deletes it, checking
 * the list, the empty-state text and the account balance after each step. The second test reopens
 * Today until the upsell banner appears, checks which billing page its click asks for, then pays
 * through the billing screens and checks that the banner stays hidden. The openToday and text
 * helpers are package-visible and TransferTest reuses them.
 */
package com.alreren.spender.main;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alreren.spender.JobsApp;
import com.alreren.spender.billing.BillingScreensTest;
import com.alreren.spender.R;
import com.alreren.spender.activity.billing.BillingActivity;
import com.alreren.spender.activity.main.MainActivity;
import com.alreren.spender.activity.today.TodayActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import app.common.core.billing.util.BillingHelper;
import app.database.FinanceDatabase;
import app.model.report.TransferFilter;

/** Today's list from the main screen's Today button: edit a row, delete it from the context menu; the upsell banner. */
@RunWith(RobolectricTestRunner.class)
public class TodayListTest {

    /**
     * Runs after every test, so that the purchase made by subscribeThroughStore in the banner test
     * does not carry into the next test, which expects the unpaid state.
     */
    @After
    public void storeBackToUnpaid() {
        BillingHelper.setPurchaseApproved(false);
    }

    @Test
    public void todaysExpenseIsListedEditedAndDeleted() throws Exception {
        // The database handle is taken first so the test can read the stored category name and the
        // balances directly.
        FinanceDatabase database = JobsApp.database();
        MainActivity main = JobsApp.startMain();
        JobsApp.type(main, "20");
        main.findViewById(R.id.am_save_button).performClick();
        // Waits two seconds so the save can finish before Today is opened; otherwise the list
        // could still be empty.
        JobsApp.idle(2000);
        TodayActivity today = openToday(main);

        RecyclerView list = today.findViewById(R.id.at_recycler_view);
        // The only row is the expense just saved, and its amount carries a minus sign because it
        // is an expense.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("-20", text(list.getChildAt(0), R.id.sit_amount_text_view));
        // a row without a note is named by its category and shows its currency
        assertEquals(database.loadLastDayTransactions(0, TransferFilter.ONLY_EXPENSE).get(0).categoryName,
                text(list.getChildAt(0), R.id.sit_name_text_view));
        assertEquals("USD", text(list.getChildAt(0), R.id.sit_currency_text_view));

        // Tapping the row opens the editor in ta_fragment_container. The edit icon is clicked once
        // before the amount is changed and once after, and the back icon then closes the editor.
        list.getChildAt(0).findViewById(R.id.sit_main_container).performClick();
        JobsApp.idle(500);
        View editor = today.findViewById(R.id.ta_fragment_container);
        editor.findViewById(R.id.fie_edit_image_view).performClick();
        ((EditText) editor.findViewById(R.id.fie_amount_edit_text)).setText("35");
        editor.findViewById(R.id.fie_edit_image_view).performClick();
        editor.findViewById(R.id.fie_back_image_view).performClick();
        JobsApp.idle(500);
        // The balance is -35 and not -55, so an edit replaces the old amount instead of adding a
        // second one.
        assertEquals(-35f, database.getAccountSummaries().get(0).amount, 0.001f);
        assertEquals("-35", text(list.getChildAt(0), R.id.sit_amount_text_view));

        // The long click registers the row for the context menu. The delete item is then handed
        // straight to onContextItemSelected instead of being picked from a shown menu.
        list.getChildAt(0).findViewById(R.id.sit_main_container).performLongClick();
        today.onContextItemSelected(new RoboMenuItem(R.id.menu_delete));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(today.getString(R.string.delete_selected_expense_question), Shadows.shadowOf(ask).getMessage().toString());
        // In this dialog the negative button confirms the deletion.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        JobsApp.idle(500);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, today.findViewById(R.id.at_no_items_yet_text_view).getVisibility());
        // Deleting the expense returns its 35 to the account, so the balance goes back to zero.
        assertEquals(0f, database.getAccountSummaries().get(0).amount, 0.001f);
    }

    @Test
    public void upsellBannerShowsOnlyWhileUnpaidAndOpensBillingOnItsPage() {
        MainActivity main = JobsApp.startMain();
        TodayActivity today = null;
        // A banner does not show on every opening, so Today is opened up to 30 times until one is
        // visible. If none appears, the assertion after the loop fails.
        for (int tries = 0; tries < 30 && (today == null || today.findViewById(R.id.at_banner_container).getVisibility() != View.VISIBLE); tries++) {
            today = openToday(main);
        }
        assertEquals(View.VISIBLE, today.findViewById(R.id.at_banner_container).getVisibility());
        today.findViewById(R.id.at_banner_container).performClick();
        Intent billing = Shadows.shadowOf(today).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
        // each banner opens the billing slider on the page of the feature it names
        int[] titles = {R.string.banner_setup_budget, R.string.banner_activate_cloud_sync,
                R.string.banner_activate_converter, R.string.banner_set_password, R.string.banner_online_dashboard};
        // Matched to titles by index. For example, the set-password title at index 3 expects page
        // 5 in the extra "a". Only the entry whose title matches the shown banner is checked, so a
        // title outside this table checks no page.
        int[] pages = {1, 0, 2, 5, 3};
        String shown = text(today.findViewById(R.id.at_banner_container), R.id.at_banner_title_view);
        for (int i = 0; i < titles.length; i++) {
            if (today.getString(titles[i]).equals(shown)) assertEquals(pages[i], billing.getIntExtra("a", -1));
        }

        // paid: the banner never shows
        BillingScreensTest.subscribeThroughStore();
        // Ten openings after payment give the random choice many chances, and every one must keep
        // the banner GONE.
        for (int tries = 0; tries < 10; tries++) {
            assertEquals(View.GONE, openToday(main).findViewById(R.id.at_banner_container).getVisibility());
        }
    }

    /**
     * Robolectric only records the intent that the Today button starts. The helper asserts its
     * target and its "a" extra of 0, builds TodayActivity from that intent, and waits 500 ms so
     * the list can load.
     */
    static TodayActivity openToday(MainActivity main) {
        main.findViewById(R.id.am_today_button).performClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(TodayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("a", -1));
        TodayActivity today = Robolectric.buildActivity(TodayActivity.class, intent).setup().visible().get();
        JobsApp.idle(500);
        return today;
    }

    /**
     * Casts to TextView, so a lookup of an id that names another view type throws
     * ClassCastException.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
