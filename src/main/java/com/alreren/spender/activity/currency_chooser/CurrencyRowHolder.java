/*
 * Caches one currency row's name, check and code views.
 */
package com.alreren.spender.activity.currency_chooser;

import android.widget.ImageView;
import android.widget.TextView;

public class CurrencyRowHolder {
    public TextView nameView;
    public ImageView checkView;
    public TextView codeView;
}
