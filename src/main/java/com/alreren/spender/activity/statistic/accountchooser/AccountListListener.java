/*
 * Callback through which a currency search hands over its complete result list.
 */
package com.alreren.spender.activity.statistic.accountchooser;

import app.model.TagGroup;

import java.util.ArrayList;

public interface AccountListListener {

    public void onCurrenciesFiltered(ArrayList<TagGroup> currencies);

}
