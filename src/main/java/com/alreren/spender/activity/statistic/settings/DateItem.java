/*
 * Builds a settings row of the given item type that uses VIEW_TYPE_PASSWORD_EDIT.
 */
package com.alreren.spender.activity.statistic.settings;

public class DateItem extends SettingsItem {


    public DateItem(int itemType) {
        super(itemType, VIEW_TYPE_PASSWORD_EDIT);
    }
}
