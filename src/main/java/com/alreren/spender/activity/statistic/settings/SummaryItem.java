/*
 * Builds a settings row of the given item type that uses VIEW_TYPE_ACCOUNT.
 */
package com.alreren.spender.activity.statistic.settings;

public class SummaryItem extends SettingsItem {


    public SummaryItem(int itemType) {
        super(itemType, VIEW_TYPE_ACCOUNT);

    }
}
