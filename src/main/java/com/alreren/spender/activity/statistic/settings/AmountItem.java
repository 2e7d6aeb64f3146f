package com.alreren.spender.activity.statistic.settings;

/**
 * A row's icon and title resources and whether it is locked; fields are final and stored as given.
 */
public class AmountItem extends SettingsItem {


    public final boolean locked;
    public final int iconResId;
    public final int titleResId;

    public AmountItem(int itemType, int iconResId, int titleResId, boolean locked) {
        super(itemType, VIEW_TYPE_NORMAL);
        this.iconResId = iconResId;
        this.titleResId = titleResId;
        this.locked = locked;
    }
}
