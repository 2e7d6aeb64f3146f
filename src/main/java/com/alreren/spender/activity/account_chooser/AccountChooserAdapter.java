/*
 * Draws the chooser's rows in three layouts chosen by the row's type, and marks either the total
 * row or one account row as selected using an id supplied by the activity. The row type doubles as
 * the view type, so a recycled view always has the matching layout. Each inflated total or account
 * view keeps a holder in its tag. Separator rows are disabled so they cannot be clicked.
 */
package com.alreren.spender.activity.account_chooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.alreren.spender.R;

import java.util.ArrayList;

public class AccountChooserAdapter extends ArrayAdapter<AccountChooserItem> {
    /**
     * 0 selects the total row; any other value selects the account row with that rowId.
     */
    long selectedId;

    public AccountChooserAdapter(Context context, ArrayList<AccountChooserItem> objects) {
        super(context, R.layout.list_item_account_drag, R.id.liad_account_name, objects);
    }

    public void setSelectedId(long selectedId) {
        this.selectedId = selectedId;
    }

    @Override
    public int getItemViewType(int position) {
        AccountChooserItem item = getItem(position);
        return item.type;
    }

    @Override
    public int getViewTypeCount() {
        // One view type for each of the three type constants in AccountChooserItem.
        return 3;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A non-null recycled view already has this type's layout and, for total and account rows,
        // a holder tag.
        View v = view;
        AccountChooserItem item = getItem(position);
        switch (item.type) {
            case AccountChooserItem.TYPE_SEPARATOR:
                if (v == null) {
                    LayoutInflater vi = LayoutInflater.from(getContext());
                    // Separators bind no data, so the view is returned as inflated or reused.
                    v = vi.inflate(R.layout.list_item_account_chooser_separator, null);
                }
                break;
            case AccountChooserItem.TYPE_SUM:
                if (v == null) {
                    LayoutInflater vi = LayoutInflater.from(getContext());
                    v = vi.inflate(R.layout.list_item_accounts_balance, null);
                    AccountChooserViewHolder holder = new AccountChooserViewHolder();
                    holder.amountView = v.findViewById(R.id.liab_amount_text_view);
                    holder.markView = v.findViewById(R.id.liab_mark_image_view);
                    v.setTag(holder);
                }
                AccountChooserViewHolder holder = (AccountChooserViewHolder)v.getTag();
                holder.amountView.setText(item.getLabel());
                // The total row is marked selected exactly when the selected id is 0.
                holder.markView.setImageResource(selectedId != 0
                        ? R.drawable.ma_account : R.drawable.ma_account_selected);
                break;
            case AccountChooserItem.TYPE_ACCOUNT:
                if (v == null) {
                    LayoutInflater vi = LayoutInflater.from(getContext());
                    v = vi.inflate(R.layout.list_item_account_to_choose, null);
                    holder = new AccountChooserViewHolder();
                    holder.titleView = v.findViewById(R.id.liatc_title_text_view);
                    holder.amountView = v.findViewById(R.id.liatc_amount_text_view);
                    holder.markView = v.findViewById(R.id.liatc_mark_image_view);
                    v.setTag(holder);
                }
                holder = (AccountChooserViewHolder)v.getTag();
                holder.titleView.setText(item.account.title);
                holder.amountView.setText(item.account.getDisplayLabel());
                // For example, with selectedId 7 only the account with rowId 7 shows the selected
                // mark.
                holder.markView.setImageResource(item.account.rowId != selectedId
                        ? R.drawable.ma_account : R.drawable.ma_account_selected);
                break;
        }
        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        AccountChooserItem item = getItem(position);
        // Keeps separator rows from being clicked; selectAccount also rejects them.
        return item.type != AccountChooserItem.TYPE_SEPARATOR;
    }
}
