/*
 * Shows a picker with a total row followed by one row per account, each account row preceded by a
 * separator, and returns the chosen account id to the caller. The preselected id arrives in extra
 * "a". A pick returns RESULT_OK with the id in extra "b", where 0 means the total row; back
 * returns RESULT_CANCELED. Rows are rebuilt only when the database change count has grown past the
 * last one loaded, first in onStart and then on each onResume, and the adapter gets the selected
 * id after every rebuild.
 */
package com.alreren.spender.activity.account_chooser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alreren.spender.R;

import app.database.DatabaseException;
import app.log.FileLogger;
import app.model.Expense;
import app.model.Tag;
import app.common.core.activity.BaseActivity;
import app.util.Preconditions;

import java.util.ArrayList;

public class AccountChooserActivity extends BaseActivity {
    /**
     * Change count at the last successful load. It starts at 0, so nothing loads until the
     * database reports a count above 0.
     */
    int dataVersion;
    ListView listView;
    /**
     * One separator instance is added before every account row. It holds no account data, so
     * sharing it is enough.
     */
    final AccountChooserItem separatorItem = new AccountChooserItem();
    final ArrayList<AccountChooserItem> items = new ArrayList<>();
    AccountChooserItem totalItem;
    AccountChooserAdapter adapter;
    long selectedAccountId;

    /**
     * Positions follow the layout built by loadData: 0 is the total, odd positions are separators,
     * and even positions from 2 are accounts. For example, position 2 returns the first account's
     * rowId.
     */
    public void selectAccount(int position) {
        AccountChooserItem item = items.get(position);
        // The adapter disables separators, so a click should not land on one; the check throws if
        // it does.
        Preconditions.checkArgument(item.type != AccountChooserItem.TYPE_SEPARATOR);
        selectedAccountId =
            item.type == AccountChooserItem.TYPE_ACCOUNT ? item.account.rowId : 0;
        updateSelection();
        Intent intent = new Intent();
        intent.putExtra("b", selectedAccountId);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackButtonClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_chooser);
        // A missing extra falls back to 0, which marks the total row as selected.
        selectedAccountId = getIntent().getLongExtra("a", 0);
        adapter = new AccountChooserAdapter(this, items);
        listView = findViewById(R.id.aac_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectAccount(i);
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
        // onStart has already loaded the data, so this reloads only if the change count grew
        // afterwards.
        refreshIfChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadData();
        updateSelection();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    void refreshIfChanged() {
        if (loadData()) {
            updateSelection();
        }
    }

    /**
     * Returns true only when the rows were rebuilt. It returns false when the count has not grown
     * or the database threw; in that case dataVersion is unchanged, so a later call tries again.
     */
    boolean loadData() {
        int newDataVersion = database.getChangeCount();
        if (newDataVersion > dataVersion) {
            try {
                Tag defaultCurrency = database.getDefaultCurrency();
                ArrayList<Expense> accounts = database.getAccountSummaries();
                // With no default currency, the total row gets an empty currency label.
                totalItem =
                        new AccountChooserItem(0f, defaultCurrency != null ? defaultCurrency.symbol : "");
                totalItem.total = 0f;
                items.clear();
                items.add(totalItem);
                if (accounts != null) {
                    for (Expense account : accounts) {
                        // every account row is preceded by a separator row
                        items.add(separatorItem);
                        items.add(new AccountChooserItem(account));
                        // Each balance is multiplied by its rate before summing. For example, 100
                        // at rate 1 plus 50 at rate 2 gives 200.
                        totalItem.total += account.amount * account.rate;
                    }
                }
                // Recorded only after the rebuild succeeds, so a failure leaves the old version in
                // place.
                dataVersion = newDataVersion;
                return true;
            }
            catch (DatabaseException ex) {
                FileLogger.logException(ex);
            }
        }
        return false;
    }

    void updateSelection() {
        // The adapter compares each row against this id, so it must be set before the redraw is
        // requested.
        adapter.setSelectedId(selectedAccountId);
        adapter.notifyDataSetChanged();
    }
}
