/*
 * Bundles one period's totals with that period's income and expense category summaries. compareTo
 * orders groups by the summary's start time. copyFrom takes over another group's references.
 * matchesSummary decides whether two groups describe the same period.
 */
package app.model.report;

import java.io.Serializable;
import java.util.ArrayList;

public class PeriodGroup implements Serializable, Comparable<PeriodGroup> {
    private PeriodTotals summary;
    private ArrayList<CategorySummary> incomes;
    private ArrayList<CategorySummary> expenses;

    public PeriodGroup() {
    }

    public PeriodTotals getSummary() {
        return summary;
    }

    public void setSummary(PeriodTotals summary) {
        this.summary = summary;
    }

    /**
     * Ascending by summary start time. A group without a summary sorts before one with a summary.
     */
    @Override
    public int compareTo(PeriodGroup another) {
        // The code compares with < and > instead of subtracting the two longs, so large time gaps
        // cannot overflow an int result.
        if (another.getSummary() != null && this.summary != null) {
            if (this.summary.getStartTime() > another.getSummary().getStartTime()) return 1;
            if (this.summary.getStartTime() < another.getSummary().getStartTime()) return -1;

            return 0;
        } else {
            // Reached when either summary is null. Two groups without summaries compare equal.
            return this.summary != null ? 1 : another.getSummary() != null ? -1 : 0;
        }
    }

    public ArrayList<CategorySummary> getIncomes() {
        return incomes;
    }

    public void setIncomes(ArrayList<CategorySummary> incomes) {
        this.incomes = incomes;
    }

    public ArrayList<CategorySummary> getExpenses() {
        return expenses;
    }

    public void setExpenses(ArrayList<CategorySummary> expenses) {
        this.expenses = expenses;
    }

    public void copyFrom(PeriodGroup groupIn) {
        // A null source leaves this group unchanged.
        if (groupIn == null) {
            return;
        }
        // Only references are assigned, so this group and the source share the same summary object
        // and lists afterwards.
        this.summary = groupIn.getSummary();
        this.incomes = groupIn.getIncomes();
        this.expenses = groupIn.getExpenses();
    }

    public boolean matchesSummary(PeriodGroup another) {
        // False when either group lacks a summary. Otherwise the two must share a period id and
        // have start and end on the same calendar days, as checked by matchesPeriod.
        if (another != null && another.getSummary() != null && this.summary != null) {
            PeriodTotals itemPeriod = another.getSummary();
            return (this.summary.getPeriod().isSamePeriod(itemPeriod.getPeriod())
                    && this.summary.matchesPeriod(itemPeriod));
        } else {
            return false;
        }
    }
}
