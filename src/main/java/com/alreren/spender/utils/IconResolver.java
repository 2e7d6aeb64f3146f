/*
 * Looks up category icon drawables by a name built from the category type and icon number.
 */
package com.alreren.spender.utils;

import android.content.Context;
import android.content.res.Resources;

public class IconResolver {

    /**
     * Type 1 selects the income icon set, and any other value selects the expense set;
     * getIdentifier returns 0 when no drawable has that name. For example, icon 5 of type 2 looks
     * up "ic_expense_5".
     */
    public static int getIconResourceId(Context context, final int categoryIcon, final int categoryType) {
        String iconName;

        if (categoryType == 1)
            iconName = "ic_income_" + categoryIcon;
        else
            iconName = "ic_expense_" + categoryIcon;

        Resources resources = context.getResources();

        return resources.getIdentifier(iconName, "drawable", context.getPackageName());
    }

    /**
     * Works like getIconResourceId, but appends "_checked" when isChecked, as in
     * "ic_income_5_checked".
     */
    public static int getCheckedIconResourceId(Context context, final int categoryIcon, final int categoryType, final boolean isChecked) {
        String iconName;
        Resources resources = context.getResources();

        if (categoryType == 1)
            if (!isChecked)
                iconName = "ic_income_" + categoryIcon;
            else
                iconName = "ic_income_" + categoryIcon + "_checked";
        else
            if (!isChecked)
                iconName = "ic_expense_" + categoryIcon;
            else
                iconName = "ic_expense_" + categoryIcon + "_checked";

        return resources.getIdentifier(iconName, "drawable", context.getPackageName());
    }
}
