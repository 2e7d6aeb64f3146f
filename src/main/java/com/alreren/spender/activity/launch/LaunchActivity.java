/*
 * Shows the first-run screen that picks a default currency and creates the first account. On a
 * fresh start it moves on to the main screen when an account already exists. Otherwise currencyId,
 * restored from saved state, is turned into a loaded currency on start and resume, falling back to
 * the device locale's currency and then to USD. Tapping the currency opens the chooser for a
 * result, and Done saves the choice as default, adds an account and opens the main screen.
 */
package com.alreren.spender.activity.launch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alreren.spender.R;
import com.alreren.spender.activity.currency_chooser.AppCurrencyChooserActivity;
import com.alreren.spender.activity.main.MainActivity;
import com.alreren.spender.utils.FontManager;

import app.common.core.activity.BaseActivity;
import app.model.Tag;
import app.database.DatabaseException;
import app.log.FileLogger;

import java.util.Currency;
import java.util.Locale;

public class LaunchActivity extends BaseActivity {

    // Objects
    TextView currencyNameView;
    TextView currencyCodeView;
    Button doneButton;
    /**
     * Chosen currency id; 0 means none, which makes loadSelectedCurrency pick a default and store
     * its id here.
     */
    int currencyId;
    /**
     * Loaded currency for currencyId, or null until loaded; both click handlers do nothing while
     * it is null.
     */
    Tag selectedCurrency;

    // Methods


    void openCurrencyChooser(int id) {
        Intent intent = new Intent(this, AppCurrencyChooserActivity.class);
        intent.putExtra("a", true);
        intent.putExtra("b", id);
        // Request code 1 is the one onActivityResult handles.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called when the currency chooser activity exits
        if (requestCode == 1) {
            if (resultCode == RESULT_OK && data != null && data.hasExtra("d")) {
                int value = data.getIntExtra("d", 0);
                // A returned id of 0 is ignored and the current choice stays.
                if (value != 0) {
                    // Set new currency ID, clear the loaded currency and refresh views
                    currencyId = value;
                    selectedCurrency = null;
                    // Because selectedCurrency was cleared, loadSelectedCurrency reloads by the
                    // new id; if it were still set, this refresh would keep the old currency on
                    // screen.
                    refreshCurrencyViews();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if accounts exists
        if (savedInstanceState == null) {
            // Only on a fresh start; a recreated screen keeps the pending choice restored from
            // saved state.
            proceedIfAccountExists();
        }

        // Init fields
        currencyId = savedInstanceState != null ? savedInstanceState.getInt("a") : 0;

        // Set content view
        setContentView(R.layout.activity_launch);

        // Get views
        currencyNameView = findViewById(R.id.al_currency_name_text_view);
        currencyCodeView = findViewById(R.id.al_currency_code_text_view);
        doneButton = findViewById(R.id.al_done_button);
    }

    public void onCurrencyChooserClick(View view) {
        if (selectedCurrency != null) {
            openCurrencyChooser(selectedCurrency.index);
        }
    }

    public void onDoneButtonClick(View view) {
        if (selectedCurrency != null) {
            try {
                // On a database error the exception is logged and the screen stays open, so Done
                // can be pressed again.
                database.setDefaultCurrencyAndAddAccount(selectedCurrency.index, getString(R.string.my_account));
                openMainActivity();
            } catch (DatabaseException e) {
                FileLogger.logException(e);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        FontManager.applyLightFont(this, currencyNameView);
        FontManager.applyThinFont(this, currencyCodeView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Since loadSelectedCurrency returns false once a currency is loaded, this rebinds only
        // when the currency was cleared after the last load.
        refreshCurrencyViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("a", currencyId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        refreshCurrencyViews();
    }

    void proceedIfAccountExists() {
        // Check if we have any accounts
        try {
            if (database.getAccountCount() != 0) {
                // We have an account, open main activity
                openMainActivity();
            }
        } catch (DatabaseException e) {
            FileLogger.logException(e);
        }
    }

    void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    void refreshCurrencyViews() {
        // Views are rebound only after a fresh load; an already loaded currency or a failed load
        // leaves them as they are.
        if (loadSelectedCurrency()) {
            bindCurrencyViews();
        }
    }

    /**
     * Returns true only when selectedCurrency was null and loading ended without a database error.
     * Example: with currencyId 0 and a locale currency the database does not find, findCurrency is
     * tried with that code, then with USD, and the found index is saved in currencyId.
     */
    boolean loadSelectedCurrency() {
        // Get the selected currency
        if (selectedCurrency == null) {
            try {
                if (currencyId != 0) {
                    // Load the selected currency
                    selectedCurrency = database.getCurrency(currencyId);
                } else {
                    // Default to the currency of the default locale, if there is one.
                    String code = null;
                    try {
                        // Currency.getInstance throws IllegalArgumentException for a locale with
                        // no supported country, such as a language-only one; that is logged and
                        // the USD fallback is used.
                        Currency currency = Currency.getInstance(Locale.getDefault());
                        if (currency != null) {
                            code = currency.getCurrencyCode();
                        }
                    } catch (IllegalArgumentException e) {
                        FileLogger.logException(e);
                    }

                    // Try to get from user's currency, if found.
                    if (code != null) {
                        selectedCurrency = database.findCurrency(code);
                    }

                    // If not found, try USD.
                    if (selectedCurrency == null) {
                        selectedCurrency = database.findCurrency("USD");
                    }

                    // Save currency ID
                    currencyId = selectedCurrency.index;
                }
                return true;
            } catch (DatabaseException e) {
                FileLogger.logException(e);
            }
        }
        return false;
    }

    // Bind view values
    void bindCurrencyViews() {
        currencyNameView.setText(selectedCurrency != null ? selectedCurrency.name : "");
        currencyCodeView.setText(selectedCurrency != null ? selectedCurrency.code : "");
        doneButton.setEnabled(selectedCurrency != null);
    }
}
