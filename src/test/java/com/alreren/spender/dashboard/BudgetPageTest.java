/*
 * Tests monthly category budgets three ways under Robolectric. It checks the database's
 * getCategoryTotals for one month, and the dashboard's budget tab with its "budget_creator",
 * "budget_category" and "budget_details" fragments. It also checks BudgetActivity, which edits
 * every category's budget and has a switch that turns budgets on. setBudget writes a budget
 * through the database, and monthIndex gives the current month as the number passed to
 * getCategoryTotals. The last test checks that settings stored in an older layout keep the budget
 * on across loads.
 */
package com.alreren.spender.dashboard;

import static com.alreren.spender.billing.BillingScreensTest.subscribeThroughStore;
import static com.alreren.spender.JobsApp.*;
import static com.alreren.spender.dashboard.Dashboard.*;
import static com.alreren.spender.database.AccountItemsTest.addItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.alreren.spender.R;
import com.alreren.spender.activity.budget.BudgetActivity;
import com.alreren.spender.activity.statistic.StatisticActivity;
import com.alreren.spender.utils.AmountFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import app.model.Progress;
import app.model.TrackedEntry;
import app.settings.Settings;

/** The dashboard's budget page: a month's spending against each expense category's budget. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BudgetPageTest extends DashboardCase {

    /**
     * The category is read back from the database before the change, so the saved entry is the
     * stored one with only its budget replaced.
     */
    void setBudget(TrackedEntry category, float amount) throws Exception {
        TrackedEntry entry = database.getCategory(category.getId());
        entry.setBudget(amount);
        database.saveCategoryChanges(entry);
    }

    /**
     * Counts months from year zero: year Y with the zero-based Calendar.MONTH 2 gives Y*12+2, so a
     * December and the January after it differ by one.
     */
    int monthIndex() {
        Calendar now = new GregorianCalendar();
        return now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH);
    }

    @Test
    public void progressCountsThisMonthsExpensesOfEachBudgetedCategory() throws Exception {
        setBudget(food, 200f);
        setBudget(transport, 40f);
        // The 70 item dated one month back must not count toward this month.
        Calendar lastMonth = new GregorianCalendar();
        lastMonth.add(Calendar.MONTH, -1);
        addItem(database, 0, food.getId(), wallet, 25f, new Date());
        addItem(database, 0, food.getId(), wallet, 25f, new Date());
        addItem(database, 0, food.getId(), wallet, 70f, lastMonth.getTime());
        addItem(database, 0, transport.getId(), wallet, 50f, new Date());
        // A 500 item of kind 1 has no budget and counts toward neither category; only the two
        // budgeted categories come back.
        addItem(database, 1, database.getCategories(1).get(0).getId(), wallet, 500f, new Date());

        List<Progress> budgets = database.getCategoryTotals(0L, monthIndex(), 0);
        assertEquals(2, budgets.size());
        // The order of the results is not relied on, so each one is picked by id.
        Progress foodBudget = budgets.get(0).id == food.getId() ? budgets.get(0) : budgets.get(1);
        Progress transportBudget = budgets.get(0).id == food.getId() ? budgets.get(1) : budgets.get(0);
        // Food spent 25 + 25 = 50 this month, and 50 of 200 is 25 percent with 150 remaining;
        // transport spent 50 of 40, which is 125 percent with -10 remaining.
        assertEquals(50f, foodBudget.spent, 0.001f);
        assertEquals(25f, foodBudget.getPercentSpent(), 0.001f);
        assertEquals(150, foodBudget.getRemaining());
        // overspent: more than 100 percent and a negative remainder
        assertEquals(125f, transportBudget.getPercentSpent(), 0.001f);
        assertEquals(-10, transportBudget.getRemaining());

        StatisticActivity dashboard = openDashboard();
        tap(dashboard, R.id.bn_budget);
        List<String> shown = texts(dashboard.findViewById(R.id.fsb_recycler_view));
        // Rows show spent against budget and the remainder, as whole amounts in USD.
        assertTrue(shown.toString(), shown.contains(food.getName()) && shown.contains("50 of 200 USD") && shown.contains("150 USD"));
        assertTrue(shown.toString(), shown.contains(transport.getName()) && shown.contains("-10 USD"));
    }

    @Test
    public void budgetControlsAreClosedWithoutAPurchaseAndOpenBilling() throws Exception {
        setBudget(food, 100f);
        StatisticActivity dashboard = openDashboard();
        tap(dashboard, R.id.bn_budget);

        tap(dashboard, R.id.fsb_add_budget_image_view);
        // Without a purchase, adding and opening a budget both go to billing, and no budget
        // fragment opens.
        assertBilling(dashboard, 1);
        tapText(dashboard.findViewById(R.id.fsb_recycler_view), food.getName());
        assertBilling(dashboard, 1);
        assertNull(fragment(dashboard, "budget_creator"));
        assertNull(fragment(dashboard, "budget_details"));
    }

    @Test
    public void withAPurchaseABudgetIsSetChangedAndRemoved() throws Exception {
        // A 12 transport item this month means the new budget shows something spent at once.
        addItem(database, 0, transport.getId(), wallet, 12f, new Date());
        subscribeThroughStore();
        StatisticActivity dashboard = openDashboard();
        tap(dashboard, R.id.bn_budget);

        // add: pick the category, type the amount, done
        tap(dashboard, R.id.fsb_add_budget_image_view);
        assertNotNull(fragment(dashboard, "budget_creator"));
        tap(dashboard, R.id.fsbc_category_text_view);
        assertNotNull(fragment(dashboard, "budget_category"));
        tapText(dashboard.findViewById(R.id.fsbc_recycler_view), transport.getName());
        // Picking the category closes its chooser and returns to the creator.
        assertNull(fragment(dashboard, "budget_category"));
        ((EditText) dashboard.findViewById(R.id.fsbc_amount_edit_text)).setText("50");
        tap(dashboard, R.id.fsbc_done_image_button);
        assertNull(fragment(dashboard, "budget_creator"));
        assertEquals(50f, database.getCategory(transport.getId()).getBudget(), 0.001f);
        View list = dashboard.findViewById(R.id.fsb_recycler_view);
        // The tab shows the 12 spent against the new budget of 50.
        assertTrue(texts(list).toString(), texts(list).contains("12 of 50 USD"));

        // details list the month's items; edit changes the amount
        tapText(list, transport.getName());
        assertNotNull(fragment(dashboard, "budget_details"));
        List<String> items = texts(dashboard.findViewById(R.id.fsbd_transactions_recycler_view));
        // The amount is matched by its leading "-12", which leaves its decimals open.
        assertTrue(items.toString(), items.contains(transport.getName()) && items.stream().anyMatch(text -> text.startsWith("-12")));
        tap(dashboard, R.id.fsbd_edit_image_button);
        EditText amount = dashboard.findViewById(R.id.fsbc_amount_edit_text);
        // The editor opens prefilled with the current 50; removing ".00" accepts the value with or
        // without decimals.
        assertEquals("50", amount.getText().toString().replace(".00", ""));
        amount.setText("80");
        tap(dashboard, R.id.fsbc_done_image_button);
        assertEquals(80f, database.getCategory(transport.getId()).getBudget(), 0.001f);

        // delete from the editor removes the budget and closes the details
        tap(dashboard, R.id.fsbd_edit_image_button);
        tap(dashboard, R.id.fsbc_delete_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A removed budget is stored as 0, and a budget of 0 leaves the category out of this
        // month's totals.
        assertEquals(0f, database.getCategory(transport.getId()).getBudget(), 0.001f);
        assertNull(fragment(dashboard, "budget_creator"));
        assertNull(fragment(dashboard, "budget_details"));
        assertTrue(database.getCategoryTotals(0L, monthIndex(), 0).isEmpty());
    }

    @Test
    public void budgetScreenTurnsTheBudgetOnEditsAmountsAndAsksToSaveOnLeaving() throws Exception {
        setBudget(transport, 30f);
        BudgetActivity screen = Robolectric.buildActivity(BudgetActivity.class).setup().visible().get();
        SwitchCompat activate = screen.findViewById(R.id.ab_budget_activate_switch);
        // The switch starts from the stored flag and is clicked only when off, so the test ends
        // with budgets on either way.
        assertEquals(database.isBudgetActivated(), activate.isChecked());
        if (!activate.isChecked()) activate.performClick();
        // Idling lets the switch's change reach the screen; with only transport budgeted at 30,
        // the title's total is 30.
        idle();
        // turned on, the title's total counts the budgets the rows show
        assertEquals(screen.getString(R.string.total) + " " + AmountFormatter.format(30f),
                ((TextView) screen.findViewById(R.id.ab_title_text_view)).getText().toString());
        LinearLayout rows = screen.findViewById(R.id.ab_category_container);
        // findByText returns the name text; the loop climbs to the container's direct child, which
        // is the row holding that category's budget field.
        View foodRow = findByText(rows, food.getName());
        while (foodRow.getParent() != rows) foodRow = (View) foodRow.getParent();
        ((EditText) foodRow.findViewById(R.id.bli_budget_edit_text)).setText("120");

        // Back with an edited amount asks first; answering yes saves both the switch and the new
        // 120.
        screen.onBackPressed();
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.save_changes_question), Shadows.shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
        assertTrue(database.isBudgetActivated());
        assertEquals(120f, database.getCategory(food.getId()).getBudget(), 0.001f);
    }

    @Test
    public void anUpgradedInstallKeepsItsBudgetOnOverRestarts() throws Exception {
        // an older install's settings with the budget on; each start loads the settings anew
        android.app.Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the loads below see the version 1 values.
        app.getSharedPreferences("com.alreren.spender", 0).edit()
                .putInt("settingsVersion", 1).putBoolean("budgetEnabled", true).commit();
        new Settings(app).load();
        // The second load runs on settings the first load may have rewritten, and the budget must
        // still be on after it.
        new Settings(app).load();
        // setup is enough to read the switch; the view does not need to be visible.
        BudgetActivity screen = Robolectric.buildActivity(BudgetActivity.class).setup().get();
        assertTrue(((SwitchCompat) screen.findViewById(R.id.ab_budget_activate_switch)).isChecked());
    }
}
