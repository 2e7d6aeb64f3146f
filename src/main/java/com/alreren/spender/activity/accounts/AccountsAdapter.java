/*
 * Binds each account to a row of the drag layout, showing its name and display balance.
 */
package com.alreren.spender.activity.accounts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.alreren.spender.R;

import app.model.Transaction;

import java.util.ArrayList;

public class AccountsAdapter extends ArrayAdapter<Transaction> {
    public AccountsAdapter(Context context, ArrayList<Transaction> accounts) {
        super(context, R.layout.list_item_account_drag, R.id.liad_account_name, accounts);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The base adapter inflates a row when none is recycled. A result that differs from the
        // passed view is a fresh row, so it gets a new holder, and recycled rows keep theirs.
        View v = super.getView(position, view, parent);
        if (v != view && v != null) {
            AccountViewHolder holder = new AccountViewHolder();
            holder.nameView = v.findViewById(R.id.liad_account_name);
            holder.balanceView = v.findViewById(R.id.liad_balance_text_view);
            v.setTag(holder);
        }
        Transaction account = getItem(position);
        AccountViewHolder holder = (AccountViewHolder)v.getTag();
        // Replaces the text the base adapter put into this same name view from the item's
        // toString.
        holder.nameView.setText(account.getName());
        holder.balanceView.setText(account.getDisplayLabel());
        return v;
    }
}
