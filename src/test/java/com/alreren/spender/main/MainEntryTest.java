/*
 * Tests the main entry screen through its views. There is the amount keypad, an empty save, and
 * saving an expense and then an income with category, note and date. Two controls are checked for
 * which screen they open. JobsApp.startMain gives a ready MainActivity, and each save is followed
 * by idling so the posted work can finish before the database is read. The helpers find category
 * tiles, switch between expense and income with a touch, and clear the amount.
 */
package com.alreren.spender.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alreren.spender.JobsApp;
import com.alreren.spender.R;
import com.alreren.spender.activity.categories.CategoriesActivity;
import com.alreren.spender.activity.main.CategoryPageItemLayout;
import com.alreren.spender.activity.main.MainActivity;
import com.alreren.spender.activity.statistic.StatisticActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.database.FinanceDatabase;
import app.model.report.TransactionRecord;
import app.model.report.TransferFilter;

/** The main entry screen: keypad, type switch, category, comment and date, save; its links out. */
@RunWith(RobolectricTestRunner.class)
public class MainEntryTest {

    @Test
    public void keypadKeepsTenCharactersTwoDecimalsAndReplacesLeadingZero() {
        MainActivity main = JobsApp.startMain();
        // A leading 0 is replaced by the next digit, so "07" becomes "7".
        JobsApp.type(main, "07");
        assertEquals("7", JobsApp.amount(main));
        // In ".129.", the first dot and 1 and 2 are accepted. The 9 would be a third decimal, and
        // the second dot would repeat one, so both are dropped, leaving "7.12".
        JobsApp.type(main, ".129.");
        assertEquals("7.12", JobsApp.amount(main));
        clear(main);
        // A dot typed into an empty amount gets a leading 0.
        JobsApp.type(main, ".");
        assertEquals("0.", JobsApp.amount(main));
        clear(main);
        // Only the first 10 of the 12 typed characters are kept.
        JobsApp.type(main, "123456789012");
        assertEquals("1234567890", JobsApp.amount(main));
    }

    @Test
    public void emptyAmountSavesNothing() throws Exception {
        MainActivity main = JobsApp.startMain();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.am_save_button).getVisibility());
        // performClick calls the listener even on an invisible view, so this checks that the save
        // handler itself saves nothing for an empty amount.
        main.findViewById(R.id.am_save_button).performClick();
        JobsApp.idle(1000);
        assertEquals(0, JobsApp.database().loadLastDayTransactions(0, TransferFilter.ALL).size());
        // The account's balance stays at 0.
        assertEquals(0f, JobsApp.database().getAccountSummaries().get(0).amount, 0f);
    }

    @Test
    public void expenseAndIncomeAreSavedWithCategoryNoteAndDate() throws Exception {
        FinanceDatabase database = JobsApp.database();
        MainActivity main = JobsApp.startMain();

        // categoryItems returns only unchecked tiles, so clicking get(0) must check it.
        CategoryPageItemLayout category = categoryItems(main).get(0);
        category.performClick();
        assertTrue(category.getChecked());
        JobsApp.type(main, "12.5");
        main.findViewById(R.id.am_comment_button).performClick();
        Dialog comment = ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.cdi_text_view)).setText("Lunch");
        // Yesterday is pressed and then today, so the saved date ends up as today and the item
        // counts among the last day's.
        comment.findViewById(R.id.cdi_yesterday_button).performClick();
        comment.findViewById(R.id.cdi_today_button).performClick();
        // The note is kept even though the dialog is cancelled, as the saved note shows.
        comment.cancel();
        main.findViewById(R.id.am_save_button).performClick();
        JobsApp.idle(2000);

        ArrayList<TransactionRecord> expenses = database.loadLastDayTransactions(0, TransferFilter.ONLY_EXPENSE);
        assertEquals(1, expenses.size());
        assertEquals("Lunch", expenses.get(0).note);
        assertEquals(category.getCategory().getName(), expenses.get(0).categoryName);
        assertEquals(-12.5f, database.getAccountSummaries().get(0).amount, 0.001f);
        // A successful save clears the amount. The today button's text then includes the 12.5 just
        // spent.
        assertEquals("", JobsApp.amount(main));
        assertTrue(((TextView) main.findViewById(R.id.am_today_button)).getText().toString().contains("12.5"));

        switchType(main);
        assertEquals(main.getString(R.string.income), ((TextView) main.findViewById(R.id.am_amount_type_text_view)).getText().toString());
        JobsApp.type(main, "100");
        main.findViewById(R.id.am_comment_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cdi_date_button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -10);
        // The income is dated 10 days back through the date picker, and the positive button
        // confirms it.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        main.findViewById(R.id.am_save_button).performClick();
        JobsApp.idle(2000);

        // The balance is 100 − 12.5 = 87.5.
        assertEquals(87.5f, database.getAccountSummaries().get(0).amount, 0.001f);
        // The income falls outside the last day, so the last-day list of incomes is empty. A
        // filter whose start and end are both that day's millis finds it.
        assertEquals(0, database.loadLastDayTransactions(1, TransferFilter.ONLY_INCOME).size());
        assertEquals(1, database.loadFilteredTransactions(0L, null, day.getTimeInMillis(), day.getTimeInMillis(), 1, TransferFilter.ALL).size());
    }

    @Test
    public void addTileOpensCategoriesAndDashboardButtonOpensStatistic() {
        MainActivity main = JobsApp.startMain();
        List<ImageButton> addTiles = JobsApp.find(main.findViewById(R.id.am_pager_container), ImageButton.class, null);
        // The first ImageButton in the pager is expected to open CategoriesActivity with itemType
        // 0.
        addTiles.get(0).performClick();
        Intent categories = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(CategoriesActivity.class.getName(), categories.getComponent().getClassName());
        assertEquals(0, categories.getIntExtra("itemType", -1));

        ((ViewGroup) main.findViewById(R.id.am_dashboard_container)).getChildAt(0).performClick();
        assertEquals(StatisticActivity.class.getName(),
                Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns the category tiles in the pager that are not checked, in view order.
     */
    static List<CategoryPageItemLayout> categoryItems(MainActivity main) {
        List<CategoryPageItemLayout> items = JobsApp.find(main.findViewById(R.id.am_pager_container), CategoryPageItemLayout.class, null);
        List<CategoryPageItemLayout> unchecked = new ArrayList<>();
        for (CategoryPageItemLayout item : items) {
            if (!item.getChecked()) unchecked.add(item);
        }
        return unchecked;
    }

    static void switchType(MainActivity main) {
        View title = main.findViewById(R.id.am_amount_type_text_view);
        long now = SystemClock.uptimeMillis();
        // The switch listens for a touch down and up on the title, not a click, so both events are
        // sent at the same time and place.
        title.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0));
        title.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0f, 0f, 0));
        // Lets the switch finish before the next input.
        JobsApp.idle(1000);
    }

    static void clear(MainActivity main) {
        // The first ImageButton under the keyboard layout is used as backspace. It is pressed
        // until the amount reads empty.
        View backspace = JobsApp.find(main.findViewById(R.id.am_keyboard_linear_layout), ImageButton.class, null).get(0);
        while (!JobsApp.amount(main).isEmpty()) backspace.performClick();
    }
}
