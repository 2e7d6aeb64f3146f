package com.alreren.spender.activity.statistic.account;

import android.os.Handler;
import android.os.Looper;

import app.database.DatabaseException;
import app.database.FinanceDatabase;
import app.log.FileLogger;
import app.model.Expense;
import app.model.Label;
import app.model.Tag;
import app.model.Transaction;
import app.model.report.TransactionRecord;
import app.model.report.TransferFilter;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;

/**
 * Loads, adds, edits and removes accounts through FinanceDatabase and reports to an optional
 * AccountsView. Everything runs on the caller's thread except the balance adjustment in
 * removeAccount.
 */
public class AccountsPresenterImpl implements AccountsPresenter {
    private ArrayList<Expense> accounts;
    private Tag currency;
    private FinanceDatabase repository;
    private ArrayList<TransactionRecord> records = new ArrayList<>();
    private Expense selectedAccount;
    private AccountsView view;

    public AccountsPresenterImpl(FinanceDatabase financeDatabase, AccountsView accountsView) {
        this.accounts = new ArrayList<>();
        this.view = accountsView;
        this.repository = financeDatabase;
        this.selectedAccount = null;
    }

    private Date currentDate() {
        GregorianCalendar gregorianCalendar = new GregorianCalendar(Locale.getDefault());
        gregorianCalendar.setTimeZone(this.repository.getTimeZone());
        return gregorianCalendar.getTime();
    }

    /**
     * Swaps selectedAccount for the freshly loaded account with the same rowId, so reload shows
     * current data. If nothing matches or the database fails, the old object stays.
     */
    private void refreshSelectedAccount() {
        Expense expense = this.selectedAccount;
        if (expense == null) {
            return;
        }
        long j = expense.rowId;
        try {
            Iterator<Expense> it = this.repository.getAccounts2().iterator();
            while (it.hasNext()) {
                Expense next = it.next();
                if (j == next.rowId) {
                    this.selectedAccount = next;
                }
            }
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the rate cannot be computed, so callers must check.
     */
    public FinanceDatabase.Conversion getPeriod(int i, int i2) {
        FinanceDatabase.Conversion conversion;
        try {
            conversion = this.repository.calculateRate(i, i2, currentDate());
        } catch (DatabaseException e) {
            FileLogger.logException(e);
            conversion = null;
        }
        return conversion;
    }

    public void reload() {
        // Refresh runs first so that selectAccount stores the updated account and reloads its
        // records.
        refreshSelectedAccount();
        selectAccount(this.selectedAccount);
    }

    public void loadAccount(long j) {
        Label label = null;
        Transaction transaction = null;
        try {
            transaction = this.repository.getAccount(j);
            label = this.repository.getCurrencyCode(transaction.getStatus());
        } catch (DatabaseException e) {
            FileLogger.logException(e);
        }
        AccountsView accountsView = this.view;
        if (accountsView != null) {
            // isSingleAccount is true when loadAccounts found at most one account. On database
            // error, transaction and/or label are null.
            accountsView.onAccountDetailsLoaded(this.accounts.size() <= 1, transaction, label);
        }
    }

    public void selectAccount(Expense expense) {
        this.selectedAccount = expense;
        try {
            // With no account, rowId 0 is passed. On error the records become an empty list rather
            // than keeping the old ones.
            this.records = this.repository.loadTransactions(expense != null ? expense.rowId : 0, TransferFilter.ALL);
        } catch (DatabaseException e) {
            e.printStackTrace();
            this.records = new ArrayList<>();
        }
        AccountsView accountsView = this.view;
        if (accountsView != null) {
            accountsView.onAccountSelected(expense, this.records);
        }
    }

    public void saveAccount(Transaction transaction, boolean z) {
        try {
            this.repository.updateAccount(transaction, z);
        } catch (DatabaseException e) {
            FileLogger.logException(e);
        }
        AccountsView accountsView = this.view;
        if (accountsView != null) {
            // The view gets onSaved even when the update failed; the error is only logged.
            accountsView.onSaved();
        }
    }

    /**
     * Returns false when the balance text is not a number or the database fails. A null or empty
     * balance counts as 0. The account takes sequence max + 1 and the current rate from currency i
     * to the default currency.
     */
    public boolean addAccount(String str, String str2, int i) {
        try {
            int maxAccountSequence = this.repository.getMaxAccountSequence() + 1;
            int defaultCurrencyId = this.repository.getDefaultCurrencyId();
            FinanceDatabase.Conversion calculateRate = this.repository.calculateRate(i, defaultCurrencyId, new Date());
            float f = 0.0f;
            if (str2 != null && str2.length() > 0) {
                try {
                    f = Float.parseFloat(str2);
                } catch (NumberFormatException unused) {
                    return false;
                }
            }
            Transaction transaction = new Transaction(str, i, calculateRate.rate, calculateRate.date, maxAccountSequence);
            transaction.setOriginalBalance(f);
            // The parsed value becomes both the opening balance and the limit.
            transaction.setOriginalLimit(f);
            this.repository.saveAccount(transaction);
        } catch (DatabaseException e) {
            FileLogger.logException(e);
            return false;
        }
        AccountsView accountsView = this.view;
        if (accountsView != null) {
            accountsView.onChanged();
            return true;
        }
        return true;
    }

    /**
     * On database error the previous currency and accounts are kept (initially null and an empty
     * list), and the view is still notified.
     */
    public void loadAccounts() {
        try {
            this.currency = this.repository.getDefaultCurrency();
            this.accounts = this.repository.getAccounts2();
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
        AccountsView accountsView = this.view;
        if (accountsView != null) {
            accountsView.onAccountsLoaded(this.accounts, this.currency);
        }
    }

    public void removeAccount(final Transaction transaction, boolean z) {
        try {
            // Changes are committed only when the delete reports success.
            if (this.repository.deleteAccount(transaction)) {
                transaction.commitChanges();
            }
        } catch (DatabaseException e) {
            FileLogger.logException(e);
        }
        // When z is false, onChanged is sent at once. Otherwise it is sent only after the balance
        // adjustment finishes on a background thread.
        if (!z) {
            AccountsView accountsView = this.view;
            if (accountsView != null) {
                accountsView.onChanged();
            }
        } else {
            new Thread(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    try {
                        AccountsPresenterImpl.this.repository.runBlocking(transaction.getId(), transaction.getStatus());
                        // onChanged is posted to the main thread because the view updates UI. If
                        // runBlocking throws, the error is logged and onChanged never arrives.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override // java.lang.Runnable
                            public void run() {
                                if (AccountsPresenterImpl.this.view != null) {
                                    AccountsPresenterImpl.this.view.onChanged();
                                }
                            }
                        });
                    } catch (Exception e2) {
                        FileLogger.logException(e2);
                    }
                }
            }).start();
        }
    }
}
