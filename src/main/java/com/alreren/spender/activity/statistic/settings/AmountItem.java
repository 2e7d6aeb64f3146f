package com.alreren.spender.activity.statistic.settings;

/**
 * Fields are final and stored as given; the constructor never compares startValue with endValue.
 */
public class AmountItem extends SettingsItem {


    public final boolean active;
    public final int startValue;
    public final int endValue;

    public AmountItem(int itemType, int startValue, int endValue, boolean active) {
        super(itemType, 0);
        this.startValue = startValue;
        this.endValue = endValue;
        this.active = active;
    }
}
