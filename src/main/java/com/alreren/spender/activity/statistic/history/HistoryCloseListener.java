/*
 * Receives the records loaded by AccountHistoryLoader, or an empty list after a database error.
 */
package com.alreren.spender.activity.statistic.history;

import app.model.report.TransactionRecord;

import java.util.ArrayList;

public interface HistoryCloseListener {

    void onEntriesLoaded(ArrayList<TransactionRecord> transactions);

}
