/*
 * Tests of period reports and currency conversion. Items are added through
 * AccountItemsTest.addItem, so each one carries the rates the app would store. The month test
 * checks per-period totals and the split by category. The conversion test checks the preset rates
 * and a rate imported through the sync path. The last test checks that an all-accounts report is
 * given in the app currency even when an account uses another currency.
 */
package com.alreren.spender.database;

import static com.alreren.spender.JobsApp.EUR;
import static com.alreren.spender.JobsApp.USD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.database.FinanceDatabase;
import app.model.Transaction;
import app.model.report.CategorySummary;
import app.model.report.PeriodGroup;
import app.model.report.PeriodTotals;
import app.model.report.StatisticPeriod;

/** Period reports and currency conversion. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest extends DatabaseCase {

    @Test
    public void monthReportTotalsAndCategories() throws Exception {
        long accountId = AccountItemsTest.createFirstAccount(database, USD, "Cash");
        long food = database.getCategories(0).get(0).getId();
        // Index 2 takes a second expense category that differs from food, so the month has two
        // expense categories.
        long car = database.getCategories(0).get(2).getId();
        long salary = database.getCategories(1).get(0).getId();
        Calendar calendar = Calendar.getInstance();
        // Day 15 exists in every month, so stepping back one month never clamps the day. Noon
        // keeps the date well away from midnight.
        calendar.set(Calendar.DAY_OF_MONTH, 15);
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        Date thisMonth = calendar.getTime();
        calendar.add(Calendar.MONTH, -1);
        Date lastMonth = calendar.getTime();

        AccountItemsTest.addItem(database, 0, food, accountId, 20f, thisMonth);
        AccountItemsTest.addItem(database, 0, car, accountId, 5f, thisMonth);
        AccountItemsTest.addItem(database, 1, salary, accountId, 300f, thisMonth);
        AccountItemsTest.addItem(database, 0, food, accountId, 7f, lastMonth);

        ArrayList<PeriodTotals> months = database.loadPeriodTotals(0, StatisticPeriod.Month);
        // newest period first
        PeriodTotals current = months.get(0);
        // This month's expenses are 20 + 5 = 25. The 7 spent last month is counted only in the
        // previous period.
        assertEquals(25f, Math.abs(current.getExpenseAmount()), 0.001f);
        assertEquals(300f, current.getIncomeAmount(), 0.001f);
        PeriodTotals previous = months.get(1);
        assertEquals(7f, Math.abs(previous.getExpenseAmount()), 0.001f);

        // The two null bounds mean no custom range; the range is only used by CustomPeriod below.
        ArrayList<PeriodGroup> groups = database.loadPeriodGroups(0, StatisticPeriod.Month, null, null);
        PeriodGroup group = groups.get(0);
        // There are two expense categories (food and car) and one income category (salary) in the
        // current month.
        assertEquals(2, group.getExpenses().size());
        assertEquals(1, group.getIncomes().size());
        float expenses = 0;
        for (CategorySummary summary : group.getExpenses())
            expenses += summary.total;
        assertEquals(25f, Math.abs(expenses), 0.001f);

        // a custom range gives one group with the same split
        calendar.setTime(thisMonth);
        // The range starts on the first of this month at 12:00, because the hour stays from
        // thisMonth. The 15th is included and last month's item is left out.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        PeriodGroup custom = database.loadPeriodGroups(0, StatisticPeriod.CustomPeriod,
                calendar.getTimeInMillis(), new Date().getTime() + 86400000L * 31).get(0);
        assertEquals(2, custom.getExpenses().size());
        assertEquals(1, custom.getIncomes().size());
    }

    @Test
    public void conversionUsesLatestRates() throws Exception {
        AccountItemsTest.createFirstAccount(database, USD, "Cash");
        Date now = new Date();

        // With no imported rate, converting USD to EUR gives the rate the built database already
        // holds.
        assertEquals(0.965f, database.calculateRate(USD, EUR, now).rate, 0.0001f);
        assertEquals(1f, database.calculateRate(EUR, EUR, now).rate, 0f);
        // A conversion within one currency returns rate 1 with no date, because no stored rate was
        // read.
        assertNull(database.calculateRate(EUR, EUR, now).date);

        // a rate fetched by the sync client, as SyncManager hands it on
        JSONObject rate = new JSONObject();
        rate.put("i", EUR);
        rate.put("r", 0.9);
        rate.put("d", database.getDateFormat().format(now));
        // The date is written with the database's own format, so importRate can parse it.
        database.importRate(rate);

        FinanceDatabase.Conversion conversion = database.calculateRate(EUR, USD, now);
        // After importing 0.9 for EUR, converting from EUR to USD gives 1 / 0.9 ≈ 1.1111, and the
        // conversion now has a date.
        assertEquals(1 / 0.9f, conversion.rate, 0.0001f);
        assertNotNull(conversion.date);
        // the rate into the app currency, as items are stored with it
        assertEquals(1 / 0.9f, database.getAppCurrencyRate(EUR, now).rate, 0.0001f);
    }

    @Test
    public void allAccountsReportIsInTheAppCurrency() throws Exception {
        AccountItemsTest.createFirstAccount(database, USD, "Cash");
        // Bank is the second account, holding EUR, while USD stays the app currency.
        database.saveAccount(new Transaction("Bank", EUR, 1f, null, database.getMaxAccountSequence() + 1));
        // Index 1 is taken as Bank, because Cash is at index 0.
        long bank = database.getAccountSummaries().get(1).rowId;
        // 10 USD spent from the EUR account: 9.65 in the account's currency
        AccountItemsTest.addItem(database, 0, database.getCategories(0).get(0).getId(), bank, 10f, new Date());

        // AllPeriod returns a single group. Its summary is totalled in the app currency, so the
        // original 10 USD comes back and not the 9.65 stored on the account.
        PeriodTotals all = database.loadPeriodGroups(0, StatisticPeriod.AllPeriod, null, null).get(0).getSummary();
        assertEquals(10f, Math.abs(all.getExpenseAmount()), 0.001f);
    }
}
