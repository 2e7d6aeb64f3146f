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
 * updateAccount.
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
        Expense account = this.selectedAccount;
        if (account == null) {
            return;
        }
        long accountId = account.rowId;
        try {
            Iterator<Expense> it = this.repository.getAccountSummaries().iterator();
            while (it.hasNext()) {
                Expense next = it.next();
                if (accountId == next.rowId) {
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
    public FinanceDatabase.Conversion getConversion(int fromCurrencyId, int toCurrencyId) {
        FinanceDatabase.Conversion conversion;
        try {
            conversion = this.repository.calculateRate(fromCurrencyId, toCurrencyId, currentDate());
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

    public void loadAccount(long accountId) {
        Label label = null;
        Transaction account = null;
        try {
            account = this.repository.getAccount(accountId);
            label = this.repository.getCurrencyCode(account.getCurrencyId());
        } catch (DatabaseException e) {
            FileLogger.logException(e);
        }
        AccountsView accountsView = this.view;
        if (accountsView != null) {
            // isSingleAccount is true when loadAccounts found at most one account. On database
            // error, account and/or label are null.
            accountsView.onAccountDetailsLoaded(this.accounts.size() <= 1, account, label);
        }
    }

    public void selectAccount(Expense account) {
        this.selectedAccount = account;
        try {
            // With no account, rowId 0 is passed. On error the records become an empty list rather
            // than keeping the old ones.
            this.records = this.repository.loadTransactions(account != null ? account.rowId : 0, TransferFilter.ALL);
        } catch (DatabaseException e) {
            e.printStackTrace();
            this.records = new ArrayList<>();
        }
        AccountsView accountsView = this.view;
        if (accountsView != null) {
            accountsView.onAccountSelected(account, this.records);
        }
    }

    public void deleteAccount(Transaction account, boolean deleteTransactions) {
        try {
            this.repository.markAccountDeleted(account, deleteTransactions);
        } catch (DatabaseException e) {
            FileLogger.logException(e);
        }
        AccountsView accountsView = this.view;
        if (accountsView != null) {
            // The view gets onDeleted even when the delete failed; the error is only logged.
            accountsView.onDeleted();
        }
    }

    /**
     * Returns false when the balance text is not a number or the database fails. A null or empty
     * balance counts as 0. The account takes sequence max + 1 and the current rate from currencyId
     * to the default currency.
     */
    public boolean addAccount(String name, String balance, int currencyId) {
        try {
            int maxAccountSequence = this.repository.getMaxAccountSequence() + 1;
            int defaultCurrencyId = this.repository.getDefaultCurrencyId();
            FinanceDatabase.Conversion conversion = this.repository.calculateRate(currencyId, defaultCurrencyId, new Date());
            float openingBalance = 0.0f;
            if (balance != null && balance.length() > 0) {
                try {
                    openingBalance = Float.parseFloat(balance);
                } catch (NumberFormatException unused) {
                    return false;
                }
            }
            Transaction account = new Transaction(name, currencyId, conversion.rate, conversion.date, maxAccountSequence);
            account.setOffset(openingBalance);
            // The parsed value becomes both the opening balance and the limit.
            account.setBalance(openingBalance);
            this.repository.saveAccount(account);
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
            this.accounts = this.repository.getAccountSummaries();
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
        AccountsView accountsView = this.view;
        if (accountsView != null) {
            accountsView.onAccountsLoaded(this.accounts, this.currency);
        }
    }

    public void updateAccount(final Transaction account, boolean currencyChanged) {
        try {
            // Changes are committed only when the save reports success.
            if (this.repository.saveAccountChanges(account)) {
                account.commitChanges();
            }
        } catch (DatabaseException e) {
            FileLogger.logException(e);
        }
        // When currencyChanged is false, onChanged is sent at once. Otherwise it is sent only after
        // the balance adjustment finishes on a background thread.
        if (!currencyChanged) {
            AccountsView accountsView = this.view;
            if (accountsView != null) {
                accountsView.onChanged();
            }
        } else {
            new Thread(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    try {
                        AccountsPresenterImpl.this.repository.changeAccountCurrencyBlocking(account.getId(), account.getCurrencyId());
                        // onChanged is posted to the main thread because the view updates UI. If
                        // changeAccountCurrencyBlocking throws, the error is logged and onChanged
                        // never arrives.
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
