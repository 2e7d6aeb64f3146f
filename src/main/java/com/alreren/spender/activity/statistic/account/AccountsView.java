package com.alreren.spender.activity.statistic.account;

import app.model.Expense;
import app.model.Label;
import app.model.Tag;
import app.model.Transaction;
import app.model.report.TransactionRecord;

import java.util.ArrayList;

/**
 * Receives AccountsPresenterImpl results; onChanged can arrive later, posted after the
 * removeAccount balance adjustment.
 */
public interface AccountsView {
    void onAccountDetailsLoaded(boolean isSingleAccount, Transaction transaction, Label label);

    void onAccountSelected(Expense expense, ArrayList<TransactionRecord> arrayList);

    void onAccountsLoaded(ArrayList<Expense> arrayList, Tag tag);

    void onChanged();

    void onSaved();
}
