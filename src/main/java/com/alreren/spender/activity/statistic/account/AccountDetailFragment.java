/*
 * Shows one account's transactions, or those of all accounts when the account is null, as a list
 * grouped under day headers, with a title bar that can close the page or open the account editor.
 * createBuilder makes a single fragment instance, and its Builder writes the listeners and data
 * straight into that instance before it is shown; setAccountData can swap the data later.
 * updateViews touches only views that already exist, so data may arrive before or after
 * onCreateView, and onViewCreated applies whatever was stored. A tap on a row asks editorListener
 * to edit it. A long-press stores the row's position, and the context menu that follows edits or
 * deletes the record at that position.
 */
package com.alreren.spender.activity.statistic.account;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alreren.spender.R;
import com.alreren.spender.activity.statistic.SlideTransitionFragment;
import com.alreren.spender.activity.statistic.StatisticPage;
import com.alreren.spender.activity.statistic.StatisticPageListener;
import com.alreren.spender.activity.statistic.editor.ItemEditorListener;
import com.alreren.spender.utils.AccountFormatter;
import com.alreren.spender.utils.AmountFormatter;
import com.alreren.spender.utils.DateUtils;
import com.alreren.spender.utils.IconResolver;

import app.model.Expense;
import app.model.report.TransactionRecord;

import java.util.ArrayList;

public class AccountDetailFragment extends SlideTransitionFragment implements View.OnClickListener
{
    /**
     * Null selects the combined all-accounts view, which has no edit action.
     */
    private Expense account;
    /**
     * Held by reference, and the adapter reads this same list on every bind, so changes to it
     * appear after updateViews refreshes the adapter.
     */
    private ArrayList<TransactionRecord> transactions;
    private RecyclerView recyclerView;
    private ImageView closeImage, editImage;
    private TextView accountsText;

    private AccountAdapter adapter;
    private Callback callback;
    private ItemEditorListener editorListener;

    /**
     * Position of the last long-pressed row, read by onContextItemSelected; it stays 0 until a row
     * is long-pressed.
     */
    private int selectedPosition;

    /**
     * Each call makes a new fragment, and build returns that same instance, so all setters on one
     * Builder configure the one fragment.
     */
    public static Builder createBuilder()
    {
        return new AccountDetailFragment()
                .new Builder();
    }

    /**
     * The first call with both a RecyclerView and a list creates the adapter, and later calls only
     * notify it. A recreated view has a RecyclerView with no adapter yet, so it gets a fresh one.
     */
    private void updateViews()
    {
        if(recyclerView != null && transactions != null)
        {
            if(recyclerView.getAdapter() == null)
            {
                adapter = new AccountAdapter();
                recyclerView.setAdapter(adapter);
            }
            else
            {
                adapter.notifyDataSetChanged();
            }
        }

        if(accountsText != null && editImage != null)
        {
            // A null account means the combined view. The title falls back to the all-accounts
            // string, and the edit icon is hidden and loses its listener, because onClick reads
            // account.rowId.
            setTitle(account != null ? account.title
                    : getString(R.string.statistic_all_accounts));

            editImage.setVisibility(account == null ? View.INVISIBLE : View.VISIBLE);
            editImage.setOnClickListener(account != null ? this : null);
        }
    }

    /**
     * Reports StatisticPage.ACCOUNT as the selected page before the inherited back handling runs.
     */
    @Override
    public void onBackPressed()
    {
        if(listener != null)
            listener.onPageSelected(StatisticPage.ACCOUNT);

        super.onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_statistic_account_detail, container, false);

        recyclerView = view.findViewById(R.id.fst_recycler_view);
        closeImage = view.findViewById(R.id.fst_close_image_view);
        editImage = view.findViewById(R.id.fst_edit_account_image_view);
        accountsText = view.findViewById(R.id.fst_accounts_text_view);

        // The menu entries come from ItemHolder.onCreateContextMenu, and the choice comes back
        // through onContextItemSelected.
        registerForContextMenu(recyclerView);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The layout manager is set before updateViews attaches the adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        closeImage.setOnClickListener(this);
        accountsText.setOnClickListener(this);
        updateViews();
    }

    /**
     * Both fields are replaced before the refresh so that title, edit icon and rows all reflect
     * the same account.
     */
    public void setAccountData(Expense expense, ArrayList<TransactionRecord> transactions)
    {
        this.transactions = transactions;
        this.account = expense;
        updateViews();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_edit:
            {
                // selectedPosition is set by the last row long-press and defaults to 0. The bounds
                // check covers a list that shrank since then. The context menu passes true to
                // onItemEdited, a plain tap passes false. A handled choice is consumed.
                if(editorListener != null && selectedPosition < transactions.size() && selectedPosition > -1)
                {
                    final TransactionRecord itemData = transactions.get(selectedPosition);
                    editorListener.onItemEdited(itemData, true);
                    return true;
                }

                break;
            }

            // Same bounds check as edit. The record is only handed to onItemDeleted; it is not
            // removed from transactions here.
            case R.id.menu_delete:
            {
                if(editorListener != null  && selectedPosition < transactions.size() && selectedPosition > -1)
                {
                    final TransactionRecord itemData = transactions.get(selectedPosition);
                    editorListener.onItemDeleted(itemData);
                    return true;
                }

                break;
            }
        }

        // Unknown ids and choices that failed the checks fall through to the default handling.
        return super.onContextItemSelected(item);
    }

    /**
     * Does nothing before the view exists; updateViews sets the title again once it does.
     */
    public void setTitle(String title)
    {
        if(accountsText != null)
            accountsText.setText(title);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    public void setSelectedPosition(int selectedPosition)
    {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.fst_edit_account_image_view:
            {
                // account is non-null here, because updateViews attaches this listener to the edit
                // icon only when an account is set.
                if(callback != null)
                    callback.onEditAccount(account.rowId, view);
                break;
            }

            case R.id.fst_close_image_view:
            {
                if(callback != null)
                    callback.onCloseClick(view);
                break;
            }
        }
    }

    /**
     * Inner class, so it reads the fragment's transactions and editorListener directly instead of
     * holding its own copies.
     */
    class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.ItemHolder>
    {
        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.statistic_item_account_detail, parent, false);

            return new ItemHolder(view);
        }

        /**
         * Transfers get the transfer string as title, no sign, the navigation colour and an arrow.
         * Other records use the note when it is non-empty and the category name otherwise. Type 0
         * shows a minus sign in the expense colour, and any other type shows a plus sign in the
         * income colour.
         */
        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position)
        {
            bindHeader(holder, position);

            final int color;
            final int iconRes;
            final TransactionRecord record = transactions.get(position);
            final int type = record.type;
            final boolean isTransfer = record.hasTransfer();
            final String title = record.hasTransfer() ? getActivity().getString(R.string.transfer)
                    : (record.note != null && record.note.length() > 0 ? record.note : record.categoryName);

            // Transfers pass type 0 to the icon lookup whatever their own type is.
            iconRes = IconResolver.getCheckedIconResourceId(getActivity(), record.categoryImage, isTransfer ? 0 : record.type, false);
            color = ContextCompat.getColor(getActivity(), record.hasTransfer() ? R.color.color_navigation_icon
                    : (type == 0 ? R.color.expense_color : R.color.income_color));

            // For example, a type 0 record gives "-" followed by the formatted amount, and a
            // transfer gives the formatted amount alone.
            final String amount = (isTransfer ? "" : type == 0 ? "-" : "+") + AmountFormatter.formatAmount(record.amount);
            final String accountName = (record.accountName == null ? "" : record.accountName);
            final String timeText = AccountFormatter.getInstance().formatTime(getActivity(), record.time);

            holder.accountText.setText(timeText + ", " + accountName);
            holder.nameText.setText(title);
            holder.categoryImage.setImageResource(iconRes);
            // Only transfers get a start drawable: the left arrow for type 0 and the other arrow
            // for any other type.
            holder.accountText.setCompoundDrawablesWithIntrinsicBounds(
                    !isTransfer ? 0 : record.type == 0 ? R.drawable.ic_arrow_smallon_left
                            : R.drawable.ic_arrow_smallon,
                    0, 0, 0);

            holder.currencyText.setText(record.currency);
            holder.amountText.setText(amount);
            holder.amountText.setTextColor(color);
            // A new listener is set on each bind, capturing this row's record, so recycled views
            // never act on an earlier record.
            holder.mainContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(editorListener != null)
                        editorListener.onItemEdited(record, false);
                }
            });

            // Returning false leaves the long press unconsumed, so the context menu can still open
            // after the position is recorded.
            holder.mainContainer.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // remembered for the context menu that opens afterwards
                    setSelectedPosition(position);

                    return false;
                }
            });
        }

        @Override
        public int getItemCount()
        {
            // A null list gives an empty list of rows.
            return transactions != null ? transactions.size() : 0;
        }

        class ItemHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener
        {
            TextView headerText;
            LinearLayout mainContainer;
            ImageView categoryImage;
            TextView nameText;
            TextView accountText;
            TextView amountText;
            TextView currencyText;

            public ItemHolder(View view)
            {
                super(view);

                headerText = view.findViewById(R.id.sit_header_text_view);
                mainContainer = view.findViewById(R.id.sit_main_container);
                categoryImage = view.findViewById(R.id.sit_category_image_view);
                nameText = view.findViewById(R.id.sit_name_text_view);
                accountText = view.findViewById(R.id.sit_account_tyme_text_view);
                amountText = view.findViewById(R.id.sit_amount_text_view);
                currencyText = view.findViewById(R.id.sit_currency_text_view);

                mainContainer.setOnCreateContextMenuListener(this);
            }

            /**
             * These ids are the cases that onContextItemSelected handles.
             */
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                menu.add(Menu.NONE, R.id.menu_edit, 0, R.string.edit);
                menu.add(Menu.NONE, R.id.menu_delete, 0, R.string.delete);
            }
        }

        // shows the date header only on the first item of each day
        public void bindHeader(@NonNull ItemHolder holder, int position)
        {
            final TransactionRecord record = transactions.get(position);
            // The first row always gets a header.
            if(position == 0)
            {
                final String title = DateUtils.formatRelativeDay(getActivity(), record.time);
                holder.headerText.setVisibility(View.VISIBLE);
                holder.headerText.setText(title);
            }
            else
            {
                // Each row is compared with the row just above it. For example, two records from
                // the same day have the header hidden on the second one, and GONE removes its
                // space. Grouping holds only when records of the same day sit next to each other
                // in the list.
                final long prevDate = transactions.get(position - 1).time;
                final long crtDate = record.time;

                final boolean notEquals = !DateUtils.isSameDay(prevDate, crtDate);
                final String title = DateUtils.formatRelativeDay(getActivity(), crtDate);

                holder.headerText.setVisibility(notEquals ? View.VISIBLE : View.GONE);
                holder.headerText.setText(notEquals ? title : null);
            }
        }
    }

    /**
     * Implemented by the host. onEditAccount receives the shown account's rowId.
     */
    public interface Callback
    {
        void onEditAccount(long accountId, View view);
        void onCloseClick(View view);
    }

    /**
     * Inner class writing straight into the enclosing fragment. setData does not refresh views,
     * because onViewCreated calls updateViews anyway.
     */
    public class Builder
    {
        public Builder setListener(StatisticPageListener listener)
        {
            // Sets the inherited listener that onBackPressed notifies.
            AccountDetailFragment.this.listener = listener;

            return this;
        }

        public Builder setCallback(AccountDetailFragment.Callback callback)
        {
            AccountDetailFragment.this.callback = callback;

            return this;
        }

        public Builder setEditorListener(ItemEditorListener editorListener)
        {
            AccountDetailFragment.this.editorListener = editorListener;

            return this;
        }

        public Builder setData(Expense account, ArrayList<TransactionRecord> transactions)
        {
            AccountDetailFragment.this.account = account;
            AccountDetailFragment.this.transactions = transactions;

            return this;
        }

        public AccountDetailFragment build()
        {
            return AccountDetailFragment.this;
        }
    }
}
