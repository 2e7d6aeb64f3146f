package com.alreren.spender.activity.currency_chooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

/**
 * Two modes. In resultOnly mode it just returns the picked id under DATA_PARAM and leaves the
 * database alone. Otherwise it changes the default currency: with a known current currency after
 * confirmation on a background thread, and with an unknown one (0) at once.
 */
public class AppCurrencyChooserActivity extends BaseActivity implements FinanceDatabase.ChangeListener {

    /**
     * When true, selects resultOnly mode.
     */
    protected static final String RESULT_ONLY_PARAM = "a";
    /**
     * Initial checked currency, read only in resultOnly mode.
     */
    protected static final String CURRENCY_ID_PARAM = "b";
    /**
     * Read into slideOnLeave and passed to leaveScreen.
     */
    protected static final String SLIDE_PARAM = "c";
    /**
     * Result extra holding the picked currency id.
     */
    protected static final String DATA_PARAM = "d";

    protected static final String LAST_CURRENCY_ID_KEY = "e";

    boolean resultOnly = false;    // resultOnly mode
    boolean slideOnLeave = false;
    int currentCurrencyId;
    /**
     * Only ever set in non-result mode. In resultOnly mode it stays false.
     */
    boolean loading;               // reattaching to database or center currency change in progress

    CurrencyListAdapter adapter;
    RelativeLayout waitingContainer;
    LinearLayout focusableView;
    EditText searchEditText;
    ListView listView;

    final ArrayList<TagGroup>allCurrencies = new ArrayList<TagGroup>();
    final ArrayList<TagGroup>filteredCurrencies = new ArrayList<TagGroup>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_currency_chooser);

        // read settings
        resultOnly = getIntent().getBooleanExtra(RESULT_ONLY_PARAM, false);
        if (resultOnly) {
            // Saved state wins over the intent extra, so the check mark survives recreation.
            currentCurrencyId = (savedInstanceState != null) ? savedInstanceState.getInt(LAST_CURRENCY_ID_KEY) :
                getIntent().getIntExtra(CURRENCY_ID_PARAM, 0);
        }

        slideOnLeave = getIntent().getBooleanExtra(SLIDE_PARAM, false);

        // initialize current currency id
        if (!resultOnly) {
            try {
                // While a change is pending, the default currency may be stale, so the saved id is
                // used, or 0 if nothing was saved. If getDefaultCurrencyId throws, the id stays 0.
                currentCurrencyId = (database.hasPendingChange() ?
                        ((savedInstanceState != null) ? savedInstanceState.getInt(LAST_CURRENCY_ID_KEY) : 0) : database.getDefaultCurrencyId());  // get default currency

            } catch (DatabaseException ex) {
                FileLogger.logException(ex);
            }
        }

        // initialize adapter
        adapter = new CurrencyListAdapter(this, filteredCurrencies);

        // find views
        waitingContainer = findViewById(R.id.aacc_waiting_container);
        focusableView = findViewById(R.id.aacc_focusable_view);
        searchEditText = findViewById(R.id.aacc_search_edit_text);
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

                return false;
            }
        });

        // initialize list view
        listView = findViewById(R.id.aacc_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onCurrencySelected(position);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // resultOnly mode never touches listeners, so onChanged cannot run in that mode.
        if (!resultOnly) {
            // get current switching status from database
            loading = database.hasPendingChange();

            // reattach to database to receive status (only if it's active)
            if (database.hasPendingChange()) {
                database.addListener(this);
            }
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

        if (!resultOnly) {
            // in any case detach from database
            database.removeListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (!resultOnly) {
            // in any case detach from database
            database.removeListener(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(LAST_CURRENCY_ID_KEY, currentCurrencyId);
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
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        if (loading) {
            // No result is set here, unlike onBackButtonClick.
            return;  // switching center currency now, cannot escape!
        }

        // return
        leaveScreen(slideOnLeave);
    }

    public void onBackButtonClick(View view) {
        // report cancellation
        setResult(Activity.RESULT_CANCELED, null);

        // return
        leaveScreen(slideOnLeave);
    }

    @Override
    public void onChanged(FinanceDatabase db) {
        // this method used only to get notifications
        // about complete switching center currency operation

        // must not be called in result mode
        Preconditions.checkArgument(!resultOnly);

        // ignore when own changes not finished yet
        if (database.hasPendingChange()) return;

        // detach from the source
        database.removeListener(this);

        loading = false;  // allow to make changes...
        // Clearing loading first lets loadCurrencies read the new default currency.
        reloadData();     // get updated account

        // No result is set on this path.
        leaveScreen(slideOnLeave);  // and return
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

        if ((text == null) || (text.length() == 0)) {
            filteredCurrencies.addAll(allCurrencies);

        } else {
            String lowerText = text.trim().toLowerCase();
            for (TagGroup tag : allCurrencies) {
                if ((tag.lowerCode.indexOf(lowerText) != -1)
                        || (tag.lowerDescription.indexOf(lowerText) != -1)) {
                    filteredCurrencies.add(tag);
                }
            }
        }
    }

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

    void reloadData() {
        // reload currency data and refresh view
        loadCurrencies();
        applyFilter(searchEditText.getText().toString());
        updateView();
    }

    void loadCurrencies() {
        try {
            // In resultOnly mode the id from the intent or saved state is kept. While a change is
            // pending, the in-memory id is kept.
            if (!resultOnly && !database.hasPendingChange()) {
                Preconditions.checkArgument(!resultOnly);
                currentCurrencyId = database.getDefaultCurrencyId();  // current main currency
            }

            // Loaded once per instance. A null result leaves the list empty, so the next reload
            // retries.
            if (allCurrencies.isEmpty()) {
                ArrayList<TagGroup>list = database.getCurrencies();
                if (list != null) {
                    allCurrencies.addAll(list);
                }
            }

        } catch (DatabaseException ex) {
            FileLogger.logException(ex);
        }
    }

    void updateView() {
        updateWaitingVisibility();
        refreshList();
    }

    void refreshList() {
        // refresh adapter and selected currency
        adapter.setSelectedCurrencyId(currentCurrencyId);
        adapter.notifyDataSetChanged();
    }

    void onCurrencySelected(final int pos) {
        // get selected item
        final TagGroup item = filteredCurrencies.get(pos);

        // read current settings
        Intent data;
        if (resultOnly) {
            data = new Intent();  // initialize resultOnly data

        } else {
            // update current selected items and do not close activity
            // when selected value equals value was set in parameters
            if (item.id == currentCurrencyId) return;

            // show confirmation dialog if operation is long-term
            // and handle main currency adjustments
            if (currentCurrencyId != 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher)
                        .setMessage(R.string.changing_main_currency_may_take_some_time_continue_question)
                        .setNeutralButton(R.string.cancel, null)
                        .setPositiveButton(R.string.title_continue, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                updateMainCurrencyAsync(item.id);
                            }
                        });

                // show dialog
                builder.create().show();
                return;
            }

            // update main center currency
            saveMainCurrency(item.id);

            // initialize data (resultOnly is not used in
            // this case, so create it here yet)
            data = new Intent();
        }

        // after this line item selected successfully.
        // where we store our element identifier
        data.putExtra(DATA_PARAM, item.id);

        // save result and close self
        setResult(Activity.RESULT_OK, data);
        leaveScreen(slideOnLeave);
    }

    /**
     * currentCurrencyId moves only if the call succeeds. A failure is only logged, and the caller
     * still reports the item as chosen.
     */
    void saveMainCurrency(int currencyId) {
        Preconditions.checkArgument(!resultOnly);
        try {
            database.changeDefaultCurrency(currencyId);
            currentCurrencyId = currencyId;
            refreshList();

        } catch (DatabaseException ex) {
            FileLogger.logException(ex);
        }
    }

    /**
     * currentCurrencyId is not changed here. The check mark moves only when onChanged reloads the
     * default currency.
     */
    void updateMainCurrencyAsync(final int currencyId) {
        Preconditions.checkArgument(!resultOnly);

        // close soft keyboard when need it
        if (searchEditText.isFocused()) {
            searchEditText.clearFocus();
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }

        // block controls and show waiting view
        loading = true;
        // Shown before the thread starts, so no second change can be started from the list.
        updateWaitingVisibility();

        // attach to database updater source and
        // perform the operation
        database.addListener(this);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    database.changeDefaultCurrencyBlocking(currencyId);
                } catch (Exception ex) {
                    FileLogger.logException(ex);
                }
            }
        }).start();
    }

    void updateWaitingVisibility() {
        waitingContainer.setVisibility(loading ?
                View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A caller that opened this screen with the slide transition passes "c" true and gets the
     * slide back; otherwise the screen just finishes.
     */
    void leaveScreen(boolean slide) {
        if (slide) {
            closeScreen();
        } else {
            finish();
        }
    }
}
