/*
 * Filters database currencies by a query and passes the result to an AccountListListener.
 * Currencies load on the first filter call and stay cached. Every call refills one shared result
 * list and passes that same object on.
 */
package com.alreren.spender.activity.statistic.accountchooser;

import app.database.DatabaseException;
import app.database.FinanceDatabase;
import app.log.FileLogger;
import app.model.TagGroup;

import java.util.ArrayList;

public class AccountSearcher {

    private ArrayList<TagGroup> currencies = new ArrayList<>();

    private FinanceDatabase database;
    private AccountListListener listener;

    ArrayList<TagGroup> filteredCurrencies = new ArrayList<>();

    public AccountSearcher(FinanceDatabase database, AccountListListener listener) {
        this.database = database;
        this.listener = listener;
    }

    /**
     * Reloads while the cache is null or empty, so an empty table is queried on every call. On
     * DatabaseException it logs the error and keeps the old cache.
     */
    private void loadCurrencies() {
        if (currencies == null || currencies.size() == 0) {
            try {
                currencies = database.getCurrencies();
            } catch (DatabaseException e) {
                FileLogger.logException(e);
            }
        }
    }

    public void filter(String query) {

        loadCurrencies();

        // Cleared and refilled rather than replaced, so a listener that kept the list from an
        // earlier call sees it change.
        filteredCurrencies.clear();
        if (query == null || query.length() == 0) {
            filteredCurrencies.addAll(currencies);
        } else {
            // Matched as a substring against the prepared lowerCode and lowerDescription, e.g. "
            // Ab " becomes "ab".
            String lowerCaseQuery = query.trim().toLowerCase();
            for (TagGroup currency : currencies) {
                // A query of only spaces trims to empty, which indexOf finds in every string, so
                // all currencies match.
                if (currency.lowerCode.indexOf(lowerCaseQuery) != -1 || currency.lowerDescription.indexOf(lowerCaseQuery) != -1) {
                    filteredCurrencies.add(currency);
                }
            }
        }

        if (listener != null) {
            listener.onCurrenciesFiltered(filteredCurrencies);
        }

    }

}
