/*
 * Builds a settings row of the given item type that uses VIEW_TYPE_CURRENCY_EDIT.
 */
package com.alreren.spender.activity.statistic.settings;

public class CategoryItem extends SettingsItem {


    public CategoryItem(int itemType) {
        super(itemType, VIEW_TYPE_CURRENCY_EDIT);
    }
}
