/*
 * Picks a currency and returns its id to the caller. The caller must pass extra "a", the
 * preselected id, which may be 0. Tapping any row puts that row's id into extra "b" with RESULT_OK
 * and closes the screen. The currency list is reloaded in onStart only when the database change
 * count has grown since the last successful load, and the search text narrows it into the list the
 * adapter shows. The checked id survives recreation under "c".
 */
package com.alreren.spender.activity.currency_chooser;

import android.app.Activity;
import android.content.Context;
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
import android.widget.TextView;

import com.alreren.spender.R;

import app.common.core.activity.BaseActivity;
import app.database.DatabaseException;
import app.log.FileLogger;
import app.model.TagGroup;
import app.util.Preconditions;

import java.util.ArrayList;

public class CurrencyChooserActivity extends BaseActivity {

    protected static final String DEFAULT_PARAM = "a";
    protected static final String DATA_PARAM = "b";

    protected static final String LAST_CURRENCY_ID_KEY = "c";

    /**
     * Change count at the last successful load. It starts at 0, so the first onStart loads only
     * when getChangeCount returns more than 0.
     */
    int lastVersion;
    /**
     * Drives the adapter's check mark and is the id returned to the caller.
     */
    int selectedCurrencyId;

    CurrencyListAdapter adapter;
    LinearLayout focusableView;
    EditText searchEditText;
    ListView listView;

    /**
     * Replaced wholesale by refreshIfChanged.
     */
    final ArrayList<TagGroup>allCurrencies = new ArrayList<TagGroup>();
    /**
     * Shared with the adapter, which renders it after each notifyDataSetChanged.
     */
    final ArrayList<TagGroup>filteredCurrencies = new ArrayList<TagGroup>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_currency_chooser);

        // get currency id
        Preconditions.checkArgument(getIntent().hasExtra(DEFAULT_PARAM));
        // The key must be present (checked above), but its value may be 0; the 0 default here
        // matters only for a missing key, which the check rules out.
        selectedCurrencyId = getIntent().getIntExtra(DEFAULT_PARAM, 0);  // may be 0

        // restore from saved state
        if (savedInstanceState != null) {
            // A saved id takes precedence over the one passed in the intent.
            selectedCurrencyId = savedInstanceState.getInt(LAST_CURRENCY_ID_KEY);
        }

        // initialize adapter
        adapter = new CurrencyListAdapter(this, filteredCurrencies);

        // find views
        focusableView = findViewById(R.id.acc_focusable_view);
        searchEditText = findViewById(R.id.acc_search_edit_text);
        searchEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { onSearchTextChanged(s.toString()); }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Stays false for any action other than Done, so other actions get default
                // handling.
                boolean eventHandled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // move focus to the focusable view instead of
                    // editor field (ignore any problems)
                    focusableView.requestFocus();

                    // close input method
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(focusableView.getWindowToken(), 0);

                    // message processed correctly
                    eventHandled = true;
                }

                return eventHandled;
            }
        });

        // initialize list view
        listView = findViewById(R.id.acc_list_view);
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

        // The filter and view are rebuilt only when a reload happened; otherwise the current
        // filtered list stays on screen.
        if (refreshIfChanged()) {
            applyFilter(searchEditText.getText().toString());
            refreshList();
        }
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
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(LAST_CURRENCY_ID_KEY, selectedCurrencyId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }

    public void onBackButtonClick(View view) {
        closeScreen();
    }

    /**
     * Runs on each text edit and filters the cached list without touching the database.
     */
    void onSearchTextChanged(String text) {
        applyFilter(text);
        refreshList();
    }

    void applyFilter(String text) {
        filteredCurrencies.clear();

        // Whitespace-only input trims to "", which indexOf finds at 0, so every item passes the
        // loop below.
        if ((text == null) || (text.length() == 0)) {
            filteredCurrencies.addAll(allCurrencies);

        } else {
            // Example: "us" keeps any item whose lowerCode or lowerDescription contains "us".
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
     * Picking the already checked currency still returns it, so any tap closes the screen with a
     * result.
     */
    void onCurrencySelected(int pos) {
        // get clicked currency
        int currencyId = filteredCurrencies.get(pos).id;

        // update current selected items
        if (currencyId != selectedCurrencyId) {
            selectedCurrencyId = currencyId;
            // The check mark is moved before the result is set and the screen closes.
            refreshList();
        }

        // after this line currency selected successfully
        // where we store our element
        Intent data = new Intent();
        // The caller reads the chosen id from extra "b".
        data.putExtra(DATA_PARAM, selectedCurrencyId);

        // save result and close self
        setResult(Activity.RESULT_OK, data);
        closeScreen();
    }

    /**
     * Returns true only after a successful reload. For example, with lastVersion 3 and a change
     * count of 5 it reloads, stores 5 and returns true; at a count of 3 it returns false at once.
     */
    boolean refreshIfChanged() {
        int version = database.getChangeCount();
        if (version > lastVersion) {
            try {
                // refresh currencies list
                ArrayList<TagGroup>list = database.getCurrencies();

                // fill list
                allCurrencies.clear();
                // A null list leaves allCurrencies empty but still counts as loaded, so
                // lastVersion advances.
                if (list != null) {
                    allCurrencies.addAll(list);
                }

                // update last known version
                lastVersion = version;
                return true;  // changed

            } catch (DatabaseException ex) {
                // refresh failed
                FileLogger.logException(ex);
            }
        }

        // Reached when the count has not grown, or after a DatabaseException; in that case
        // lastVersion is unchanged, so the next onStart tries again.
        return false;  // not changed
    }

    void refreshList() {
        // refresh adapter and selected currency
        adapter.setSelectedCurrencyId(selectedCurrencyId);
        adapter.notifyDataSetChanged();
    }
}
