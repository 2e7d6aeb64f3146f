/*
 * Receives the results of ReportPeriodLoader: account switches, a category's transactions, grouped
 * summaries with an empty flag, and the flat period list for a type.
 */
package com.alreren.spender.activity.statistic.category;

import app.model.TrackedEntry;
import app.model.report.PeriodGroup;
import app.model.report.PeriodTotals;
import app.model.report.StatisticPeriod;
import app.model.report.TransactionRecord;

import java.util.ArrayList;

public interface ReportCallback {

    void onAccountChanged(long id, String title);

    void onDetailsLoaded(TrackedEntry category, ArrayList<TransactionRecord> transactions);

    void onSummaryLoaded(PeriodTotals currentPeriod,  ArrayList<PeriodGroup> summaries, boolean isEmpty);

    void onPeriodsLoaded(ArrayList<PeriodTotals> periodList, StatisticPeriod periodType, PeriodTotals currentPeriod);

}
