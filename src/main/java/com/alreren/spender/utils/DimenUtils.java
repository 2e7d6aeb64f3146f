/*
 * Converts dp to pixels by the system density, rounded: 10 dp at density 1.5 gives 15 px.
 */
package com.alreren.spender.utils;

import android.content.res.Resources;

public class DimenUtils {

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
