/*
 * Lets the user switch the currency of one account, whose id comes from intent extra "a". The
 * activity loads all currencies from the database once and narrows them by the search text into
 * the list the adapter shows. Tapping another currency opens a confirmation dialog. On Continue, a
 * worker thread runs the blocking change while the activity listens to the database and shows a
 * waiting view. When onChanged sees no pending change, it detaches, reloads and closes the screen.
 * onStart re-attaches the listener if a change is still pending, and onStop and onDestroy always
 * detach it.
 */
package com.alreren.spender.activity.currency_chooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alreren.spender.R;
import com.alreren.spender.utils.FontManager;

import app.common.core.activity.BaseActivity;
import app.database.DatabaseException;
import app.database.FinanceDatabase;
import app.log.FileLogger;
import app.model.TagGroup;
import app.util.Preconditions;

import java.util.ArrayList;

public class AccountCurrencyChooserActivity extends BaseActivity implements FinanceDatabase.ChangeListener {

    /**
     * Bundle key under which currencyId survives activity recreation.
     */
    protected static final String KEY_CURRENCY_ID = "a";

    long accountId;
    /**
     * The currency to check in the list; 0 until loadCurrencies reads the account, and the target
     * id while a switch runs.
     */
    int currencyId;
    /**
     * Set in changeCurrency and cleared in onChanged; while true, back is ignored and the waiting
     * container is visible.
     */
    boolean loading;   // switching currency in progress

    CurrencyListAdapter adapter;
    RelativeLayout waitingContainer;
    LinearLayout focusableView;
    EditText searchEditText;
    ListView listView;

    /**
     * Filled once per instance by loadCurrencies and never cleared, so later reloads reuse it.
     */
    final ArrayList<TagGroup>allCurrencies = new ArrayList<TagGroup>();
    /**
     * The same list instance is handed to the adapter, so applyFilter refills it in place and
     * refreshList only has to notify.
     */
    final ArrayList<TagGroup>filteredCurrencies = new ArrayList<TagGroup>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_currency_chooser);

        // get account id
        accountId = getIntent().getLongExtra("a", 0);
        // A missing extra yields 0 here, which is what Preconditions.checkId receives.
        Preconditions.checkId(accountId);

        // initialize currency id (restore saved)
        currencyId = 0;
        if (savedInstanceState != null) {
            // This restored value is kept only if a switch is still pending; otherwise
            // loadCurrencies overwrites it with the account's stored currency.
            currencyId = savedInstanceState.getInt(KEY_CURRENCY_ID);
        }

        // initialize adapter
        adapter = new CurrencyListAdapter(this, filteredCurrencies);

        // find views
        waitingContainer = findViewById(R.id.aacc_waiting_container);
        focusableView = findViewById(R.id.aacc_focusable_view);
        searchEditText = findViewById(R.id.aacc_search_edit_text);
        // Every edit refilters the cached list; nothing is reread from the database.
        searchEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { onSearchTextChanged(s.toString()); }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    return onSearchEditorDone();
                }

                // Returning false for any action other than Done leaves it to the default
                // handling.
                return false;
            }
        });

        // initialize list view
        listView = findViewById(R.id.aacc_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes filteredCurrencies, since that is the adapter's list.
                confirmCurrencyChange(position);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // get current switching status from database
        loading = database.hasPendingChange();

        // reattach to database to receive status (only if it's active)
        if (database.hasPendingChange()) {
            // The listener is attached only while a switch is pending, so onChanged can finish
            // that switch after the activity comes back.
            database.addListener(this);
        }

        reloadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // in any case detach from database
        database.removeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // in any case detach from database
        database.removeListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // During a switch this holds the target currency, so a recreated screen keeps the check
        // mark on it.
        outState.putInt(KEY_CURRENCY_ID, currencyId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // set font for search edit field
        FontManager.applyThinFont(this, searchEditText);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onBackPressed() {
        // The back button view (onBackButtonClick) takes no such check.
        if (loading) {
            return;  // switching currency now, cannot escape!
        }

        closeScreen();
    }

    public void onBackButtonClick(View view) {
        closeScreen();
    }

    /**
     * The database calls this on changes. It returns early while a change is pending, so only the
     * end of the switch detaches, unblocks, reloads and closes.
     */
    @Override
    public void onChanged(FinanceDatabase db) {
        // this method used only to get notifications
        // about complete switching currency operation

        // ignore when own changes not finished yet
        if (database.hasPendingChange()) return;

        // detach from the source
        database.removeListener(this);

        // loading must be false before reloadData so updateWaitingVisibility hides the waiting
        // container, and loadCurrencies rereads the account's currency now that nothing is
        // pending.
        loading = false;  // allow to make changes...
        reloadData();     // get updated account
        closeScreen();  // and return
    }

    @Override
    public void onDatabaseUpdated(FinanceDatabase db, int version, int oldVersion, boolean schemeNotifications) {
        // progress updates are not shown
    }

    void onSearchTextChanged(String text) {
        applyFilter(text);
        refreshList();
    }

    void applyFilter(String text) {
        filteredCurrencies.clear();

        // Whitespace-only text such as "  " does not take this branch, but it trims to "", and
        // indexOf("") is 0, so every item is kept anyway.
        if ((text == null) || (text.length() == 0)) {
            filteredCurrencies.addAll(allCurrencies);

        } else {
            // Example: " Dol " becomes "dol" and keeps any item whose lowerCode or
            // lowerDescription contains "dol".
            String lowerText = text.trim().toLowerCase();
            for (TagGroup tag : allCurrencies) {
                if ((tag.lowerCode.indexOf(lowerText) != -1)
                        || (tag.lowerDescription.indexOf(lowerText) != -1)) {
                    filteredCurrencies.add(tag);
                }
            }
        }
    }

    /**
     * Returning true consumes the Done action, so the editor does not act on it further.
     */
    boolean onSearchEditorDone() {
        // move focus to the focusable view instead of
        // editor field (ignore any problems)
        focusableView.requestFocus();

        // close input method
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(focusableView.getWindowToken(), 0);

        // message processed correctly
        return true;
    }

    /**
     * Currencies are loaded before filtering so the filter sees them, and the current search text
     * is reapplied so a restored query still narrows the list.
     */
    void reloadData() {
        // reload currency data and refresh view
        loadCurrencies();
        applyFilter(searchEditText.getText().toString());
        updateView();
    }

    void loadCurrencies() {
        try {
            // While a switch is pending, currencyId keeps the target id set in changeCurrency (or
            // restored from state) instead of the account's stored currency.
            if (!database.hasPendingChange()) {
                currencyId = database.getAccount(accountId).getCurrencyId();  // current account currency
            }

            if (allCurrencies.isEmpty()) {
                ArrayList<TagGroup>list = database.getCurrencies();
                // A null result leaves allCurrencies empty, so the next reloadData queries again.
                if (list != null) {
                    allCurrencies.addAll(list);
                }
            }

        } catch (DatabaseException ex) {
            // On failure the exception is only logged; currencyId and the lists keep their earlier
            // values.
            FileLogger.logException(ex);
        }
    }

    void updateView() {
        updateWaitingVisibility();
        refreshList();
    }

    void refreshList() {
        // refresh adapter and selected currency
        adapter.setSelectedCurrencyId(currencyId);
        adapter.notifyDataSetChanged();
    }

    void confirmCurrencyChange(final int pos) {
        final TagGroup item = filteredCurrencies.get(pos);
        // Tapping the already checked currency does nothing.
        if (item.id == currencyId) return;

        // 0 means loadCurrencies never got the account's currency, so no switch can start.
        if (currencyId == 0) {
            // currency of the account is not known yet
            return;
        }

        // show confirmation dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name)
               .setIcon(R.mipmap.ic_launcher)
               .setMessage(R.string.changing_account_currency_may_take_some_time_continue_question)
               .setNeutralButton(R.string.cancel, null)
               .setPositiveButton(R.string.title_continue, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       // Only Continue starts the switch; the neutral Cancel button just dismisses
                       // the dialog.
                       changeCurrency(item.id);
                   }
               });

        // show dialog
        builder.create().show();
    }

    /**
     * Runs on the UI thread after confirmation. It hides the keyboard, enters the waiting state,
     * moves the check mark to the target, registers for the completion notice and starts the
     * blocking change on a new thread.
     */
    void changeCurrency(final int newCurrencyId) {
        // close soft keyboard when need it
        if (searchEditText.isFocused()) {
            searchEditText.clearFocus();
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }

        // block controls and show waiting view
        loading = true;
        updateWaitingVisibility();
        currencyId = newCurrencyId;

        // attach to database updater source and
        // perform the operation
        database.removeListener(this);
        database.addListener(this);

        // Exceptions on the worker thread are only logged; the screen leaves the waiting state
        // only through onChanged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    database.changeAccountCurrencyBlocking(accountId, newCurrencyId);
                } catch (Exception ex) {
                    FileLogger.logException(ex);
                }
            }
        }).start();
    }

    void updateWaitingVisibility() {
        // INVISIBLE rather than GONE keeps the container's layout space.
        waitingContainer.setVisibility(loading ?
                View.VISIBLE : View.INVISIBLE);
    }
}
