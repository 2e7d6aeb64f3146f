/*
 * Holds the income and expense totals and item counts for one statistic period between a start and
 * an end time, and formats them for display. The period and both bounds come from the constructor.
 * Amounts, counts and currency are set afterwards and stay null until then. matchesPeriod and
 * compareTo let callers find and sort totals. Text comes from DateUtils for ranges and from
 * AmountFormatter for amounts.
 */
package app.model.report;

import android.content.Context;

import com.alreren.spender.utils.AmountFormatter;
import com.alreren.spender.utils.DateUtils;

import app.model.Tag;

import java.io.Serializable;
import java.util.Locale;

/**
 * Totals for one period. The amounts and item counts are nullable; a null amount is formatted as
 * 0.
 */
public class PeriodTotals implements Serializable, Comparable<PeriodTotals> {

    private StatisticPeriod period;
    private Float incomeAmount;
    private Float expenseAmount;
    private long startTime;
    private long endTime;
    private Integer incomeCount;
    private Integer expenseCount;
    /**
     * Its code field is printed after each formatted amount.
     */
    private Tag currency;

    public boolean matchesPeriod(PeriodTotals p) {
        if (p == null) return false;

        // The bounds are compared by day, not by millisecond, so a start at midnight matches a
        // start later the same day. this.period must be non-null or the call throws.
        return this.period.isSamePeriod(p.getPeriod()) && DateUtils.isSameDay(this.startTime, p.getStartTime()) && DateUtils.isSameDay(this.endTime, p.getEndTime());
    }

    public StatisticPeriod getPeriod() {
        return period;
    }

    public PeriodTotals(StatisticPeriod period, long start, long end) {
        this.period = period;
        this.startTime = start;
        this.endTime = end;
    }

    public String formatRange(Context ctx) {
        // Both range formatters pass the period kind to DateUtils, so the text changes with the
        // period type as well as with the two times.
        return DateUtils.formatPeriodRange(ctx, period, startTime, endTime);
    }

    public String formatRangeShort(Context ctx) {

        return DateUtils.formatPeriodLabel(ctx, period, startTime, endTime);
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }


    public Float getIncomeAmount() {
        return incomeAmount;
    }

    public void setIncomeAmount(Float incomeAmount){
        this.incomeAmount = incomeAmount;
    }

    public void setIncomeCount(Integer incomeCount){
        this.incomeCount = incomeCount;
    }

    public Float getExpenseAmount() {
        return expenseAmount;
    }

    public void setExpenseAmount(Float expenseAmount){
        this.expenseAmount = expenseAmount;
    }

    public void setExpenseCount(Integer expenseCount){
        this.expenseCount = expenseCount;
    }

    public Integer getIncomeCount() {
        return incomeCount;
    }

    public Integer getExpenseCount() {
        return expenseCount;
    }

    /**
     * Amount then currency code, in the default locale. With no currency, only the amount is shown,
     * followed by a space.
     */
    public String formatIncome() {
        return String.format(Locale.getDefault(), "%s %s",
                AmountFormatter.formatAmount(this.incomeAmount != null ? this.incomeAmount : 0),
                currency != null ? currency.code : ""
        );
    }

    /**
     * Built the same way as formatIncome, from the expense amount. For example, a null amount with
     * currency code "X" formats 0 followed by " X".
     */
    public String formatExpense() {
        return String.format(Locale.getDefault(), "%s %s",
                AmountFormatter.formatAmount(this.expenseAmount != null ? this.expenseAmount : 0),
                currency != null ? currency.code : ""
        );
    }

    public String getPeriodTitle() {
        // Only the start time is used for the title.
        return DateUtils.formatYear(this.period, startTime);
    }

    public void setCurrency(Tag currency) {
        this.currency = currency;
    }

    public void setPeriod(StatisticPeriod period) {
        this.period = period;
    }

    @Override
    public int compareTo(PeriodTotals another) {

        // Ascending by start time only. Period kind, end time and amounts are ignored, so totals
        // with the same start compare equal. another must be non-null.
        if (this.startTime > another.getStartTime()) return 1;
        if (this.startTime < another.getStartTime()) return -1;
        return 0;
    }
}
