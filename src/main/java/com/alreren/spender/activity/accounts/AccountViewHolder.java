/*
 * Caches an account row's name and balance views for reuse.
 */
package com.alreren.spender.activity.accounts;

import android.widget.TextView;

public class AccountViewHolder {
    public TextView nameView;
    public TextView balanceView;
}
