/*
 * Loads transaction records from FinanceDatabase with a fixed 0L and TransferFilter.ONLY_INCOME
 * and passes them to a HistoryCloseListener. load runs synchronously on the calling thread.
 */
package com.alreren.spender.activity.statistic.history;

import app.database.DatabaseException;
import app.database.FinanceDatabase;
import app.model.report.TransactionRecord;
import app.model.report.TransferFilter;

import java.util.ArrayList;

public class AccountHistoryLoader {

    private ArrayList<TransactionRecord> entries;
    private FinanceDatabase database;
    private HistoryCloseListener listener;

    public AccountHistoryLoader(FinanceDatabase database, HistoryCloseListener listener) {
        this.database = database;
        this.listener = listener;
    }

    public void load() {

        // On DatabaseException the stack trace is printed and an empty list is passed instead, so
        // the listener is called on both paths.
        try {
            entries = database.loadTransactions(0L, TransferFilter.ONLY_INCOME);
        } catch (DatabaseException e) {
            e.printStackTrace();
            entries = new ArrayList<>();
        }

        if (listener != null) {
            listener.onEntriesLoaded(entries);
        }

    }

}
