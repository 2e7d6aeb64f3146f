package com.alreren.spender.activity.statistic.editor;

import app.model.report.TransactionRecord;

/**
 * Callback for an edited transaction record; the two-argument form also carries a deleted flag.
 */
public interface ItemEditorListener {
    void onItemEdited(TransactionRecord statisticItem, boolean deleted);
    void onItemEdited(TransactionRecord transactionRecord);
}
