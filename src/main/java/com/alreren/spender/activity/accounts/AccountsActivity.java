/*
 * Lists accounts in a drag-sortable list. A tap opens the editor, a long press offers deletion,
 * and a drop saves the new order. The list reloads only when the database change count exceeds the
 * last one loaded: on start, on resume, and after a save or delete. Adding an account opens the
 * editor when there are no accounts or a subscription is active, and the billing screen otherwise.
 * Deleting the only remaining account is refused with a warning.
 */
package com.alreren.spender.activity.accounts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.alreren.spender.R;
import com.alreren.spender.activity.account.AccountEditorActivity;
import com.alreren.spender.activity.billing.BillingActivity;
import com.mobeta.android.dslv.DragSortListView;

import app.database.DatabaseException;
import app.log.FileLogger;
import app.model.Transaction;
import app.common.core.activity.BaseActivity;

import java.util.ArrayList;

public class AccountsActivity extends BaseActivity {
    /**
     * Change count at the last successful reload; reloads happen only when the database reports a
     * higher count.
     */
    int dataVersion;
    /**
     * The adapter shows this same list, so click and drop positions index it directly.
     */
    final ArrayList<Transaction> accounts = new ArrayList<>();
    DragSortListView listView;
    AccountsAdapter adapter;

    /**
     * First rewrites stored sequences to match the current list order, then applies the drag. The
     * screen refreshes only if some save reported success.
     */
    void moveAccount(int sourcePosition, int targetPosition) {
        if (targetPosition != sourcePosition) {
            boolean changed = false;
            try {
                ArrayList<Transaction> accountsToUpdate = new ArrayList<>(0);
                // An account whose sequence differs from its index is given the index. For
                // example, sequences 0, 2, 5 become 0, 1, 2, so the move below starts from
                // contiguous values.
                for (int n = 0, nCount = accounts.size(); n < nCount; ++n) {
                    Transaction a = accounts.get(n);
                    if (a.getSequence() != n) {
                        a.setSequence(n);
                        // Only accounts that report pending changes are batched for saving.
                        if (a.hasChanges()) {
                            accountsToUpdate.add(a);
                        }
                    }
                }
                if (accountsToUpdate.size() > 0) {
                    boolean result = database.saveChanges(accountsToUpdate);
                    // Changes are committed in memory only after the batch save succeeds.
                    if (result) {
                        for (Transaction a : accountsToUpdate) {
                            a.commitChanges();
                        }
                    }
                    changed |= result;
                }
                // The list has not been reordered yet, so sourcePosition still names the dragged
                // account. Its move to the target is saved on its own.
                Transaction accountToMove = accounts.get(sourcePosition);
                accountToMove.moveTo(targetPosition);
                changed |= database.saveAccountChanges(accountToMove);
            }
            catch (DatabaseException ex) {
                FileLogger.logException(ex);
            }

            // Reloads only when at least one save reported success. A save that throws is logged
            // and adds nothing to changed.
            if (changed) {
                refreshIfChanged();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The negative button marks the account deleted with true. The positive button, labelled as
     * keeping transactions in statistics, passes false. Cancel only dismisses the dialog.
     */
    void confirmDelete(final Transaction account) {
        String message = String.format(getString(R.string.delete_account_question),
                account.getName() != null ? account.getName() : "");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name)
            .setIcon(R.mipmap.ic_launcher)
            .setMessage(message)
            .setNeutralButton(R.string.cancel, null)
            .setNegativeButton(R.string.delete_completely, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        database.markAccountDeleted(account, true);
                        // Refreshing after the mark removes the account once the change count has
                        // grown.
                        refreshIfChanged();
                    }
                    catch (DatabaseException ex) {
                        FileLogger.logException(ex);
                    }
                }
            })
            .setPositiveButton(R.string.keep_transactions_in_statistics, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        database.markAccountDeleted(account, false);
                        refreshIfChanged();
                    }
                    catch (DatabaseException ex) {
                        FileLogger.logException(ex);
                    }
                }
            });
        builder.create().show();
    }

    void showAccountMenu(final Transaction account) {
        String menuTitle = String.format("%s '%s'", getString(R.string.account),
                account.getName() != null ? account.getName() : "");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] items = new String[] { getResources().getString(R.string.delete) };
        builder.setTitle(menuTitle)
            .setIcon(R.mipmap.ic_launcher)
            .setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The menu has a single entry, so any selection means delete. With one account
                    // left, only the warning is shown.
                    if (accounts.size() > 1) {
                        confirmDelete(account);
                    }
                    else {
                        showLastAccountWarning();
                    }
                }
            });
        builder.create().show();
    }

    /**
     * A null account means a new one. The editor then gets the default currency id in extra "b"
     * instead of an account id in "a", and nothing opens when there is no default currency.
     */
    void openEditor(Transaction account) {
        if (account != null) {
            Intent intent = new Intent(this, AccountEditorActivity.class);
            intent.putExtra("a", account.getId());
            openActivity(intent);
        }
        else {
            try {
                Integer defaultCurrencyId = database.getDefaultCurrencyId();
                if (defaultCurrencyId != null) {
                    Intent intent = new Intent(this, AccountEditorActivity.class);
                    intent.putExtra("b", defaultCurrencyId.intValue());
                    openActivity(intent);
                }
            }
            catch (DatabaseException ex) {
                FileLogger.logException(ex);
            }
        }
    }

    public void editAccountAt(int i) {
        openEditor(accounts.get(i));
    }

    public boolean showMenuAt(int i) {
        showAccountMenu(accounts.get(i));
        // Returning true consumes the long press, so the item click listener does not also fire.
        return true;
    }

    public void onAddButtonClick(View v) {
        // -1 marks a failed count, so a database error never counts as having no accounts and
        // falls through to the subscription check.
        int accountCount = -1;
        try {
            accountCount = database.getAccountCount();
        }
        catch (DatabaseException ex) {
            FileLogger.logException(ex);
        }
        // For example, with no subscription and 0 accounts the editor opens; with 3 accounts the
        // billing screen opens.
        if (subscriptionManager.isActive() || accountCount == 0) {
            openEditor(null);
        }
        else {
            openBilling();
        }
    }

    public void onBackButtonClick(View v) {
        closeScreen();
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts);
        adapter = new AccountsAdapter(this, accounts);
        listView = findViewById(R.id.aa_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                editAccountAt(i);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                return showMenuAt(i);
            }
        });
        listView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                moveAccount(from, to);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshIfChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        reloadAccounts();
        // Notifies even when nothing reloaded, so every start redraws from the current list.
        notifyDataChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    void refreshIfChanged() {
        if (reloadAccounts()) {
            notifyDataChanged();
        }
    }

    /**
     * Returns true only when the list was replaced; a null result from the database leaves it
     * empty. If getAccounts throws, the list and dataVersion stay as they were, so a later call
     * tries again.
     */
    boolean reloadAccounts() {
        int newDataVersion = database.getChangeCount();
        if (newDataVersion > dataVersion) {
            try {
                ArrayList<Transaction> newAccounts = database.getAccounts();
                accounts.clear();
                if (newAccounts != null) {
                    accounts.addAll(newAccounts);
                }
                dataVersion = newDataVersion;
                return true;
            }
            catch (DatabaseException ex) {
                FileLogger.logException(ex);
            }
        }
        return false;
    }

    public void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

    void showLastAccountWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(R.string.delete_last_account_info)
                .setNeutralButton(R.string.ok, null);
        builder.create().show();
    }

    void openBilling() {
        Intent intent = new Intent(this, BillingActivity.class);
        intent.putExtra("a", 4);
        openActivity(intent);
    }
}
