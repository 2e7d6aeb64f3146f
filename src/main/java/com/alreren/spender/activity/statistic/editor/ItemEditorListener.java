package com.alreren.spender.activity.statistic.editor;

import app.model.report.TransactionRecord;

/**
 * Callback for an edited or deleted transaction record.
 */
public interface ItemEditorListener {
    void onItemEdited(TransactionRecord statisticItem, boolean editMode);
    void onItemDeleted(TransactionRecord transactionRecord);
}
