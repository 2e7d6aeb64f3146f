/*
 * Loads report data from FinanceDatabase for one account and one period selection, and hands each
 * result straight to a ReportCallback. The current account, period type, selected PeriodTotals and
 * range bounds are mutable fields shared by the load methods. reload fills the grouped summaries
 * and picks the period that contains now, loadByPeriodType fetches the period list, and
 * loadDetails fetches one category's transactions in the chosen range. Database errors are printed
 * and swallowed, so a callback may get the previous value or null. Only the account id is kept
 * across saveState and restoreState.
 */
package com.alreren.spender.activity.statistic.category;

import android.os.Bundle;

import app.database.DatabaseException;
import app.database.FinanceDatabase;
import app.model.Expense;
import app.model.TrackedEntry;
import app.model.report.CategorySummary;
import app.model.report.PeriodGroup;
import app.model.report.PeriodTotals;
import app.model.report.StatisticPeriod;
import app.model.report.TransactionRecord;
import app.model.report.TransferFilter;
import app.settings.Settings;
import com.alreren.spender.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class ReportPeriodLoader implements ReportSource {
    private TrackedEntry category;
    /**
     * Range bounds in epoch milliseconds, filled by initPeriodRange or setPeriod and used by the
     * placeholder summary.
     */
    long periodEndMillis;
    long periodStartMillis;
    protected PeriodTotals period;
    protected StatisticPeriod periodType;
    protected long accountId;
    protected ArrayList<Expense> accounts;
    protected ArrayList<PeriodGroup> periodSummaries;
    protected ArrayList<PeriodTotals> periodList;
    private FinanceDatabase repository;
    private Settings periodSettings;
    private ReportCallback callback;

    public ReportPeriodLoader(FinanceDatabase repository, Settings periodSettings, ReportCallback callback) {
        this.callback = callback;
        this.repository = repository;
        this.periodSettings = periodSettings;
    }

    // Adds an empty summary so the list always has at least one entry
    private void ensureDefaultSummary() {
        // The placeholder uses the stored range bounds, zero amounts and counts, and empty
        // category lists, so callers can always read element 0.
        if (this.periodSummaries.size() == 0) {
            PeriodGroup reportByPeriod = new PeriodGroup();
            PeriodTotals summary = new PeriodTotals(this.periodType, this.periodStartMillis, this.periodEndMillis);
            summary.setIncomeAmount(0.0f);
            summary.setIncomeCount(0);
            summary.setExpenseAmount(0.0f);
            summary.setExpenseCount(0);
            reportByPeriod.setSummary(summary);
            reportByPeriod.setIncomes(new ArrayList<CategorySummary>());
            reportByPeriod.setExpenses(new ArrayList<CategorySummary>());
            this.periodSummaries.add(reportByPeriod);
        }
    }


    /**
     * Runs only while no type is set. It takes the saved type from settings, ends the range at the
     * current time and starts it at that type's period start.
     */
    private void initPeriodRange() {
        if (this.periodType == null) {
            this.periodType = this.periodSettings.getPeriodType();
            this.periodEndMillis = DateUtils.getCurrentTimeMillis();
            this.periodStartMillis = this.periodType.getPeriodStart(this.periodEndMillis);
        }
    }

    /**
     * After a database error, the list loaded earlier is returned, which may be null.
     */
    public ArrayList<Expense> loadAccounts() {
        try {
            this.accounts = this.repository.getAccountSummaries();
        } catch (DatabaseException ex) {
            ex.printStackTrace();
        }
        return this.accounts;
    }

    public void selectPeriod(int periodIndex) {
        // An index beyond the loaded summaries is ignored.
        if (this.periodSummaries != null && this.periodSummaries.size() > periodIndex) {
            setPeriod(this.periodSummaries.get(periodIndex).getSummary());
        }
    }

    public void setAccount(long accountId, String title) {
        this.accountId = accountId;
        if (this.callback != null) {
            this.callback.onAccountChanged(accountId, title);
        }
    }

    public void restoreState(Bundle state) {
        // With no saved state, account 0 is used.
        this.accountId = state == null ? 0L : state.getLong("ac");
    }

    public void loadByPeriodType(StatisticPeriod type) {
        try {
            // If the load fails, periodList keeps its old value, and that old value is still
            // reported.
            this.periodList = this.repository.loadPeriodTotals(this.accountId, type);
        } catch (DatabaseException ex) {
            ex.printStackTrace();
        }
        if (this.callback != null) {
            // Reports the requested type rather than the stored periodType, together with the
            // current selection.
            this.callback.onPeriodsLoaded(this.periodList, type, this.period);
        }
    }

    public void reload(boolean applyDefaultCurrentPeriod) {
        try {
            this.accounts = this.repository.getAccountSummaries();
        } catch (DatabaseException ex) {
            ex.printStackTrace();
        }
        initPeriodRange();
        boolean isEmpty = true;
        try {
            // Only a custom range passes explicit bounds, taken from the selected period, which
            // must be set at this point. Other types pass null bounds.
            if (this.periodType.isSamePeriod(StatisticPeriod.CustomPeriod)) {
                this.periodSummaries = this.repository.loadPeriodGroups(this.accountId, this.periodType, Long.valueOf(this.period.getStartTime()), Long.valueOf(this.period.getEndTime()));
            } else {
                this.periodSummaries = this.repository.loadPeriodGroups(this.accountId, this.periodType, null, null);
            }
            // The empty flag is taken before the placeholder row is added, so the callback still
            // learns the real result was empty.
            isEmpty = this.periodSummaries.isEmpty();
            ensureDefaultSummary();
            // Picks the first summary whose inclusive range contains the current time. If none
            // does, the earlier selection stays.
            if (applyDefaultCurrentPeriod || this.period == null) {
                if (this.periodSummaries != null && this.periodSummaries.size() > 0) {
                    // today selected by default
                    Calendar calendar = DateUtils.getDefaultCalendar();
                    for (PeriodGroup reportItem : this.periodSummaries) {
                        long startTimeMillis = reportItem.getSummary().getStartTime();
                        long endTimeMillis = reportItem.getSummary().getEndTime();
                        if ((calendar.getTimeInMillis() >= startTimeMillis) && (calendar.getTimeInMillis() <= endTimeMillis)) {
                            this.period = reportItem.getSummary();
                            break;
                        }
                    }
                }
            }
        } catch (DatabaseException ex) {
            ex.printStackTrace();
        }
        if (this.callback != null) {
            this.callback.onSummaryLoaded(this.period, this.periodSummaries, isEmpty);
        }
    }

    public StatisticPeriod getPeriodType() {
        return this.periodType;
    }

    public long getAccountId() {
        return this.accountId;
    }

    public void saveState(Bundle state) {
        state.putLong("ac", this.accountId);
    }

    /**
     * Changes only the type, and leaves the range bounds and the selection to setPeriod or reload.
     */
    public void setPeriodType(StatisticPeriod period) {
        this.periodType = period;
    }

    public void reloadDetails() {
        // Repeats the last category detail load for the current period, and does nothing until
        // loadDetails has stored a category.
        if (this.category != null && period != null)
            loadDetails(this.period, this.category.getId());
    }

    public void reloadPeriods() {
        loadByPeriodType(this.periodType);
    }

    /**
     * Takes on a period's range and type, and saves non-custom types to settings so
     * initPeriodRange starts from them later. Passing null clears the selection but leaves the
     * bounds as they were.
     */
    public void setPeriod(PeriodTotals period) {
        this.period = period;
        if (this.period != null) {
            this.periodEndMillis = period.getEndTime();
            this.periodStartMillis = period.getStartTime();
            this.periodType = period.getPeriod();
            if (!this.periodType.isSamePeriod(StatisticPeriod.CustomPeriod)) {
                this.periodSettings.setPeriodType(period.getPeriod());
            }
        }
    }

    public void loadDetails(PeriodTotals summary, long categoryId) {
        try {
            this.category = this.repository.getCategory(categoryId);
            // Filters transactions by account, by category and by the summary's start and end,
            // excluding transfers.
            ArrayList<TransactionRecord> transactions = this.repository.loadFilteredTransactions(this.accountId, Long.valueOf(categoryId), Long.valueOf(summary.getStartTime()), Long.valueOf(summary.getEndTime()), null, TransferFilter.WITHOUT_TRANSFER);
            if (this.callback != null)
                this.callback.onDetailsLoaded(this.category, transactions);
        } catch (DatabaseException ex) {
            ex.printStackTrace();
        }
    }

}
