package com.alreren.spender.activity.statistic.account;

import app.model.Expense;
import app.model.Label;
import app.model.Tag;
import app.model.Transaction;
import app.model.report.TransactionRecord;

import java.util.ArrayList;

/**
 * Receives AccountsPresenterImpl results; onChanged can arrive later, posted after the
 * updateAccount balance adjustment.
 */
public interface AccountsView {
    void onAccountDetailsLoaded(boolean isSingleAccount, Transaction account, Label label);

    void onAccountSelected(Expense account, ArrayList<TransactionRecord> transactions);

    void onAccountsLoaded(ArrayList<Expense> accounts, Tag currency);

    void onChanged();

    void onDeleted();
}
