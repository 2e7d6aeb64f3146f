/*
 * Tests the dashboard's report page and its period logic without DashboardCase, so each UI test
 * builds its own Wallet account and items. The UI tests open the dashboard and read the texts
 * under its fragment container. They drive the tabs, the category drill-down, the period selector
 * and the account picker through the Dashboard helpers, checking the totals each choice gives. One
 * test rebuilds page views by detaching and reattaching their fragments, checking that rows and
 * the pager position return. The last test calls StatisticPeriod's start and end directly under a
 * German locale, where weeks start on Monday.
 */
package com.alreren.spender.dashboard;

import static com.alreren.spender.billing.BillingScreensTest.subscribeThroughStore;
import static com.alreren.spender.JobsApp.*;
import static com.alreren.spender.dashboard.Dashboard.*;
import static com.alreren.spender.database.AccountItemsTest.addItem;
import static com.alreren.spender.database.AccountItemsTest.createFirstAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.alreren.spender.R;
import com.alreren.spender.activity.statistic.StatisticActivity;
import com.alreren.spender.activity.statistic.StatisticPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import app.database.FinanceDatabase;
import app.model.TrackedEntry;
import app.model.report.StatisticPeriod;

/** The dashboard's report page: per-category totals, the expense/income split, periods and accounts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReportPageTest {

    @Test
    public void reportSplitsExpensesAndIncomesPerCategoryAndOpensACategorysItems() throws Exception {
        FinanceDatabase database = database();
        long wallet = createFirstAccount(database, USD, "Wallet");
        TrackedEntry food = database.getCategories(0).get(0);
        TrackedEntry transport = database.getCategories(0).get(1);
        TrackedEntry salary = database.getCategories(1).get(0);
        // Food gets 12.5 and 7.5, which is 20, and transport gets 3, so expenses total 23. Salary
        // adds an income of 100.
        addItem(database, 0, food.getId(), wallet, 12.5f, new Date());
        addItem(database, 0, food.getId(), wallet, 7.5f, new Date());
        addItem(database, 0, transport.getId(), wallet, 3f, new Date());
        addItem(database, 1, salary.getId(), wallet, 100f, new Date());

        StatisticActivity dashboard = openDashboard();
        View page = dashboard.findViewById(R.id.ast_fragment_container);
        List<String> shown = texts(page);
        // the expense tab is first and selected: expense total, income total, then the expense categories
        assertTrue(shown.toString(), shown.contains("-23.00 USD"));
        assertTrue(shown.toString(), shown.contains("+100.00 USD"));
        // next() reads the text shown right after a category name, which is that category's total.
        assertEquals("-20.00", next(shown, food.getName()));
        assertEquals("-3.00", next(shown, transport.getName()));
        // Income categories are not listed on the expense tab.
        assertFalse(shown.contains(salary.getName()));

        tap(dashboard, R.id.vct_income_tab_item);
        shown = texts(page);
        assertEquals("+100.00", next(shown, salary.getName()));
        assertFalse(shown.contains(food.getName()));

        tap(dashboard, R.id.vct_expense_tab_item);
        // Tapping a category opens the fragment tagged category, which lists that category's
        // items.
        tapText(page, food.getName());
        assertNotNull(fragment(dashboard, "category"));
        shown = texts(dashboard.findViewById(R.id.frcd_recycler_view));
        // Only food's two items, -12.50 and -7.50, are listed; transport's -3.00 is not.
        assertTrue(shown.toString(), shown.contains("-12.50") && shown.contains("-7.50") && !shown.contains("-3.00"));

        // an item of the category opens the editor; back closes it, then the category
        tapText(dashboard.findViewById(R.id.frcd_recycler_view), "-12.50");
        assertNotNull(fragment(dashboard, "item_edit"));
        // Each back press closes only the topmost fragment: first the editor, then the category
        // list, leaving the report visible.
        dashboard.onBackPressed();
        idle();
        assertNull(fragment(dashboard, "item_edit"));
        assertNotNull(fragment(dashboard, "category"));
        dashboard.onBackPressed();
        idle();
        assertNull(fragment(dashboard, "category"));
        assertTrue(fragment(dashboard, "report").isVisible());
    }

    @Test
    public void periodSelectorPicksATypeAndAPeriodAndTheAccountPickerFiltersTheReport() throws Exception {
        FinanceDatabase database = database();
        long wallet = createFirstAccount(database, USD, "Wallet");
        TrackedEntry food = database.getCategories(0).get(0);
        Calendar lastYear = new GregorianCalendar();
        lastYear.add(Calendar.YEAR, -1);
        // 40 a year ago and 5 today: the year filter must show 40, and the custom range 45.
        addItem(database, 0, food.getId(), wallet, 40f, lastYear.getTime());
        addItem(database, 0, food.getId(), wallet, 5f, new Date());

        StatisticActivity dashboard = openDashboard();
        tap(dashboard, R.id.fsp_calendar_image_view);
        assertNotNull(fragment(dashboard, "period"));
        tap(dashboard, R.id.fp_period_selector_text_view);
        // Switching the type to Year lists years as rows titled by their number.
        tapPopupRow(dashboard.getString(R.string.statistic_year));
        View periods = dashboard.findViewById(R.id.fp_recycler_view);
        String lastYearTitle = String.valueOf(lastYear.get(Calendar.YEAR));
        // in the list a tap applies the period at once
        tapText(periods, lastYearTitle);

        // The tap in the list has closed the period fragment and set the type to Year.
        assertNull(fragment(dashboard, "period"));
        assertEquals(StatisticPeriod.Year, dashboard.getStatisticState().getPeriodType());
        List<String> shown = texts(dashboard.findViewById(R.id.ast_fragment_container));
        assertTrue(shown.toString(), shown.contains("-40.00 USD"));

        // a custom range from the day before last year's item up to today holds both items
        tap(dashboard, R.id.fsp_calendar_image_view);
        tap(dashboard, R.id.fp_period_selector_text_view);
        tapPopupRow(dashboard.getString(R.string.statistic_custom_period));
        Calendar from = (Calendar) lastYear.clone();
        from.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(dashboard, R.id.fp_from_period_spinner, from);
        pickDate(dashboard, R.id.fp_to_period_spinner, new GregorianCalendar());
        // Unlike a tap in the list, a custom range is applied only through the apply button.
        tap(dashboard, R.id.fp_apply_button);
        assertNull(fragment(dashboard, "period"));
        assertEquals(StatisticPeriod.CustomPeriod, dashboard.getStatisticState().getPeriodType());
        shown = texts(dashboard.findViewById(R.id.ast_fragment_container));
        // Because the range ends today, both items fall inside it: 40 + 5 = 45.
        assertTrue(shown.toString(), shown.contains("-45.00 USD"));

        // a second account with its own expense: picking it shows only its totals
        database.setDefaultCurrencyAndAddAccount(USD, "Card");
        // Card is read as the second account summary, at index 1.
        long card = database.getAccountSummaries().get(1).rowId;
        // The 9 is dated last year, so it still falls in the custom range. Card alone then shows
        // -9.00 USD, and all accounts show 40 + 5 + 9 = 54.
        addItem(database, 0, food.getId(), card, 9f, lastYear.getTime());
        tap(dashboard, R.id.fsp_account_selector_text_view);
        tapPopupRow("Card");
        shown = texts(dashboard.findViewById(R.id.ast_fragment_container));
        assertTrue(shown.toString(), shown.contains("Card") && shown.contains("-9.00 USD"));
        tap(dashboard, R.id.fsp_account_selector_text_view);
        tapPopupRow(dashboard.getString(R.string.statistic_all_accounts));
        shown = texts(dashboard.findViewById(R.id.ast_fragment_container));
        assertTrue(shown.toString(), shown.contains("-54.00 USD"));
    }

    @Test
    public void pagesShowTheirRowsAndFollowThePagerAgainWhenTheirViewIsRecreated() throws Exception {
        FinanceDatabase database = database();
        long wallet = createFirstAccount(database, USD, "Wallet");
        long food = database.getCategories(0).get(0).getId();
        Calendar lastMonth = new GregorianCalendar();
        lastMonth.add(Calendar.MONTH, -1);
        addItem(database, 0, food, wallet, 12.5f, new Date());
        addItem(database, 0, food, wallet, 40f, lastMonth.getTime());
        subscribeThroughStore();
        StatisticActivity dashboard = openDashboard();

        // the month paged to stays when a closing editor has the report reload
        recreateView(dashboard, "report");
        ViewPager pager = dashboard.findViewById(R.id.fsp_view_pager);
        // 1 minus the current index selects the other of pages 0 and 1; for example, from 1 it
        // moves to 0.
        int picked = 1 - pager.getCurrentItem();
        pager.setCurrentItem(picked);
        idle();
        // Selecting StatisticPage.ALL must leave the pager on the picked page.
        dashboard.onPageSelected(StatisticPage.ALL);
        idle();
        assertEquals(picked, pager.getCurrentItem());

        tap(dashboard, R.id.bn_history);
        // Each page's view is rebuilt after it is shown, and its rows must come back with today's
        // -12.50.
        recreateView(dashboard, "history");
        assertTrue(texts(dashboard.findViewById(R.id.fsh_recycler_view)).contains("-12.50"));
        tap(dashboard, R.id.bn_account);
        recreateView(dashboard, "accounts");
        tapText(dashboard.findViewById(R.id.fsa_recycler_view), "Wallet");
        // The account_details page, opened by tapping Wallet, is rebuilt as well.
        recreateView(dashboard, "account_details");
        assertTrue(texts(dashboard.findViewById(R.id.fst_recycler_view)).contains("-12.50"));
    }

    /** Each period type's first and last day around 15 May 2024 (a Wednesday), weeks starting on Monday. */
    @Test
    @Config(qualifiers = "de-rDE-w360dp-h640dp-xhdpi")
    public void periodBoundariesOfEachType() {
        // The time 13:30 checks that the period start is cut back to midnight.
        long may15 = new GregorianCalendar(2024, Calendar.MAY, 15, 13, 30).getTimeInMillis();
        // Monday 13 May to Sunday 19 May, with weeks starting on Monday.
        assertBounds(StatisticPeriod.Week, may15, 2024, Calendar.MAY, 13, 2024, Calendar.MAY, 19);
        assertBounds(StatisticPeriod.Month, may15, 2024, Calendar.MAY, 1, 2024, Calendar.MAY, 31);
        assertBounds(StatisticPeriod.Quarter, may15, 2024, Calendar.APRIL, 1, 2024, Calendar.JUNE, 30);
        assertBounds(StatisticPeriod.Year, may15, 2024, Calendar.JANUARY, 1, 2024, Calendar.DECEMBER, 31);
        // the last quarter from its last day, and February of a leap year
        long dec31 = new GregorianCalendar(2023, Calendar.DECEMBER, 31, 23, 0).getTimeInMillis();
        // 23:00 on the last day still belongs to the fourth quarter, 1 October to 31 December.
        assertBounds(StatisticPeriod.Quarter, dec31, 2023, Calendar.OCTOBER, 1, 2023, Calendar.DECEMBER, 31);
        long feb10 = new GregorianCalendar(2024, Calendar.FEBRUARY, 10).getTimeInMillis();
        // 2024 is a leap year, so February ends on the 29th.
        assertBounds(StatisticPeriod.Month, feb10, 2024, Calendar.FEBRUARY, 1, 2024, Calendar.FEBRUARY, 29);
    }

    private static void assertBounds(StatisticPeriod period, long time, int startYear, int startMonth, int startDay,
                                     int endYear, int endMonth, int endDay) {
        Calendar start = new GregorianCalendar();
        start.setTimeInMillis(period.getPeriodStart(time));
        // The start must equal local midnight of the expected day exactly.
        assertEquals(period + " start", new GregorianCalendar(startYear, startMonth, startDay).getTimeInMillis(), start.getTimeInMillis());
        Calendar end = new GregorianCalendar();
        end.setTimeInMillis(period.getPeriodEnd(time));
        // The end date is packed as year*10000 + month*100 + day, with months counted from 0. For
        // example, 31 May 2024 gives 2024*10000 + 4*100 + 31 = 20240431. The time of day is left
        // out.
        assertEquals(period + " end", endYear * 10000 + endMonth * 100 + endDay,
                end.get(Calendar.YEAR) * 10000 + end.get(Calendar.MONTH) * 100 + end.get(Calendar.DAY_OF_MONTH));
        // Only the hour is checked: the end must fall in the last hour of its day.
        assertEquals(period + " end of day", 23, end.get(Calendar.HOUR_OF_DAY));
    }

    static void pickDate(StatisticActivity dashboard, int spinner, Calendar date) {
        // The spinner tap opens the DatePickerDialog that getLatestDialog returns. The month is
        // passed in Calendar's 0-based form, which updateDate also uses.
        tap(dashboard, spinner);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The text shown after the given one. */
    static String next(List<String> shown, String text) {
        int index = shown.indexOf(text);
        // Returns null when text is missing or is the last entry, so the caller's assertion fails
        // on a null instead of an index error.
        return index < 0 || index + 1 >= shown.size() ? null : shown.get(index + 1);
    }
}
