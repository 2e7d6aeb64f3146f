/*
 * Caches a chooser row's views; titleView is left unset for the total row.
 */
package com.alreren.spender.activity.account_chooser;

import android.widget.ImageView;
import android.widget.TextView;

public class AccountChooserViewHolder {
    ImageView markView;
    TextView amountView;
    TextView titleView;
}
