package com.alreren.spender.activity.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Expense;
import app.settings.Settings;

import com.alreren.spender.R;

import java.util.ArrayList;

/**
 * Lists accounts. With two or more accounts a transfer row is added after the last account; an
 * add-account row always comes last.
 */
public class AccountListAdapter extends RecyclerView.Adapter<AccountListAdapter.AccountViewHolder> {

    // Views
    class AccountViewHolder extends RecyclerView.ViewHolder {

        // Main views
        public TextView nameView;           // Account name
        public TextView balanceView;        // Account balance
        public ImageView checkView;         // mark selected items
        // Divider
        public View dividerView;            // Horizontal line

        // Add label views
        public ImageView iconView;
        public TextView addLabelView;
        public View addDividerView;

        /**
         * Both layouts' ids are looked up. Views from the other layout are null: account rows use
         * the lia_ views, the transfer and add-account rows use the ali_ views.
         */
        public AccountViewHolder(View itemView) {
            super(itemView);

            // Main views
            nameView = itemView.findViewById(R.id.lia_account_name);
            balanceView = itemView.findViewById(R.id.lia_balance_text_view);
            checkView = itemView.findViewById(R.id.lia_check_image_view);
            dividerView = itemView.findViewById(R.id.lia_divider_view);

            // Add label views
            iconView = itemView.findViewById(R.id.ali_account_image_view);
            addLabelView = itemView.findViewById(R.id.ali_account_name);
            addDividerView = itemView.findViewById(R.id.ali_divider_view);
        }
    }

    // Callbacks
    public interface OnAccountClickListener {

        public void onAccountClick(int position);
    }

    // Objects
    Context context;
    ArrayList<Expense> accounts;
    Settings settings;
    int normalTextColor;
    int selectedTextColor;
    long selectedId;
    OnAccountClickListener listener;

    // Constructors
    public AccountListAdapter(Context context, ArrayList<Expense> accounts, Settings settings) {

        // Init fields
        this.accounts = accounts;
        this.context = context;
        this.settings = settings;
        this.normalTextColor = ContextCompat.getColor(context, R.color.text_light_black);
        this.selectedTextColor = ContextCompat.getColor(context, R.color.sync_color);

        context.getResources().getDimension(R.dimen.acounts_adapter_margin);
    }

    // Methods

    @Override
    public int getItemCount() {
        // One extra row for transfer, one for a new account. Example: 3 accounts give 5 rows;
        // 1 account gives 2 rows.
        int count = accounts != null ? accounts.size() : 0;
        if (count >= 2) {
            // Show transfer button
            return count + 2;
        } else {
            return count + 1;
        }
    }

    /**
     * Full refresh so the check mark and colors move to the new account.
     */
    public void setSelectedId(long id) {
        selectedId = id;
        notifyDataSetChanged();
    }

    public void setOnAccountClickListener(OnAccountClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(AccountViewHolder holder, final int position) {
        // Set item click listener
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is the adapter position. With two or more accounts, accounts.size()
                // means the transfer row; the last position is the add-account row.
                if (listener != null) {
                    listener.onAccountClick(position);
                }
            }
        });

        // Type 0 is an account row, 1 the transfer row, 2 the add-account row.
        int type = getItemViewType(position);
        switch (type) {
            case 0 : {
                // Get account
                Expense account = accounts.get(position);
                // Check if account is selected
                boolean selected = account.rowId == selectedId;
                // Name
                holder.nameView.setText(account.title);
                holder.nameView.setTextColor(selected ? selectedTextColor : normalTextColor);
                // Balance
                if (settings != null) {
                    // The balance is hidden while a password is enabled, and also when there are
                    // no settings.
                    holder.balanceView.setText(settings.isPasswordEnabled() ? "" : account.getDisplayLabel());
                } else {
                    holder.balanceView.setText("");
                }
                holder.balanceView.setTextColor(selected ? selectedTextColor : normalTextColor);
                // Check image
                holder.checkView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
                // Divider
                holder.dividerView.setVisibility(position == (accounts.size() - 1) ? View.GONE : View.VISIBLE);
                // Root view background
                holder.itemView.setBackgroundResource(R.drawable.ripple_background_white);
                break;
            }
            case 1 : {
                // Transfer button
                // Title
                holder.addLabelView.setText(context.getString(R.string.transfer));
                // Icon
                holder.iconView.setImageResource(R.drawable.ma_transfer);
                // Divider spacing
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.addDividerView.getLayoutParams();
                // The transfer row's divider spans the full width.
                layoutParams.setMargins(0, 0, 0, 0);
                holder.addDividerView.setLayoutParams(layoutParams);
                // Root view background
                holder.itemView.setBackgroundResource(R.drawable.ripple_background_gray);
                break;
            }
            case 2 : {
                // Add account button
                holder.addLabelView.setText(context.getString(R.string.create_currency_account));
                holder.iconView.setImageResource(R.drawable.ic_add);
                holder.itemView.setBackgroundResource(R.drawable.ripple_background_gray);
                break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The last row adds an account; the transfer row comes before it only with at least two
        // accounts. Example: 2 accounts give 4 rows, position 2 is type 1 and position 3 type 2.
        if (position == getItemCount() - 1) {
            return 2;
        }
        if (position == accounts.size()) {
            return 1;
        }
        return 0;
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case 0 : {
                // Account
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_account, parent, false);
                break;
            }
            case 1:
            case 2: {
                // Transfer or add account button
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_add_account, parent, false);
                break;
            }
        }

        return new AccountViewHolder(view);
    }
}
