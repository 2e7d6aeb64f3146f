/*
 * Shows one budget's progress and the list of transactions counted against it. setData stores the
 * Progress, the transaction list and the currency code and calls updateViews, which fills the
 * header views only once the fragment's view exists; onViewCreated creates the adapter and repeats
 * the update. The nested adapter reads the fragment's transactions field directly, so the list
 * given to setData is what the rows show after the next notifyDataSetChanged. A long press stores
 * the row index in selectedPosition, and the context menu built by the view holder then sends edit
 * or delete for that row to ItemEditorListener through onContextItemSelected. The back and edit
 * buttons report to BudgetDetailsListener.
 */
package com.alreren.spender.activity.statistic.budget;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import com.alreren.spender.R;
import com.alreren.spender.activity.statistic.SlideTransitionFragment;
import com.alreren.spender.activity.statistic.editor.ItemEditorListener;
import com.alreren.spender.utils.AccountFormatter;
import com.alreren.spender.utils.AmountFormatter;
import com.alreren.spender.utils.DateUtils;
import com.alreren.spender.utils.IconResolver;
import com.alreren.spender.view.IndicatorView;

import app.model.Progress;
import app.model.report.TransactionRecord;

import java.util.ArrayList;

public class BudgetDetailsFragment extends SlideTransitionFragment implements View.OnClickListener {
    private BudgetDetailsListener listener;
    private ItemEditorListener transactionListener;
    private ImageButton backButton, editButton;
    private TextView titleTextView;
    private TextView budgetTextView;
    private TextView leftBudgetTextView;
    private View dividerView;
    private IndicatorView budgetIndicator;
    private RecyclerView transactionsRecyclerView;
    private Progress budgetProgress;
    private String currencyCode;
    private ArrayList<TransactionRecord> transactions;
    private TransactionAdapter adapter;
    /**
     * Index of the most recently long-pressed row, read by onContextItemSelected to pick the
     * transaction; it is 0 until the first long press.
     */
    private int selectedPosition;

    public interface BudgetDetailsListener {
        void onBackClicked(View v);

        void onEditClicked(View v, Progress budget);
    }

    /**
     * Builds two colored parts, the spent part followed by the separator and the total with the
     * currency. For example spent 40, total 100 and "USD" give "40 <separator> 100 USD", where "40
     * <separator> " has the budget text color and "100 USD" is black. The caller has already cut
     * both values to int.
     */
    private SpannableStringBuilder buildProgressText(int spent, int total, String currencyCode) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString spentText = new SpannableString(String.valueOf(spent) + " " + getString(R.string.budget_separator) + " ");
        spentText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.color_budget_text1)),
                0,
                spentText.length(),
                0);
        builder.append(spentText);
        SpannableString totalText = new SpannableString(String.valueOf(total) + " " + currencyCode);
        totalText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.common_black)),
                0,
                totalText.length(),
                0);
        builder.append(totalText);
        return builder;
    }

    public static BudgetDetailsFragment newInstance() {
        return new BudgetDetailsFragment();
    }


    private void updateViews() {
        // Nothing is updated while getView() is null, so setData may arrive before the views exist.
        // onViewCreated repeats the update.
        if (getView() != null) {
            if (budgetProgress != null && currencyCode != null) {
                // The percent is truncated by the cast, so 99.7 shows as 99; at 100 or more the
                // indicator is hidden completely.
                budgetIndicator.setPercent((int) budgetProgress.getPercentSpent());
                budgetIndicator.setVisibility((budgetProgress.getPercentSpent() >= 100) ? View.GONE : View.VISIBLE);
                titleTextView.setText(budgetProgress.name);
                SpannableStringBuilder spanString = buildProgressText((int) budgetProgress.spent,
                        (int) budgetProgress.total,
                        currencyCode);
                budgetTextView.setText(spanString, TextView.BufferType.SPANNABLE);
                // The remaining amount is shown only after something has been spent; with spent at
                // 0 the no-transactions message shows instead, and the divider turns INVISIBLE,
                // which keeps its space in the layout.
                String remaining = budgetProgress.getRemaining() + " " + currencyCode;
                leftBudgetTextView.setText(budgetProgress.spent > 0 ?
                        String.format(getString(R.string.budget_left_format), remaining) :
                        getString(R.string.budget_no_transactions));
                dividerView.setVisibility(budgetProgress.spent > 0 ? View.VISIBLE : View.INVISIBLE);
            }
            // The adapter exists only after onViewCreated, so a setData call before that refreshes
            // only the header views.
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_statistic_budget_details, container, false);
        backButton = (ImageButton) view.findViewById(R.id.fsbd_back_image_button);
        editButton = (ImageButton) view.findViewById(R.id.fsbd_edit_image_button);
        titleTextView = (TextView) view.findViewById(R.id.fsbd_title_text_view);
        budgetTextView = (TextView) view.findViewById(R.id.fsbd_budget_text_view);
        leftBudgetTextView = (TextView) view.findViewById(R.id.fsbd_left_budget_text_view);
        dividerView = view.findViewById(R.id.fsbd_divider_view);
        budgetIndicator = (IndicatorView) view.findViewById(R.id.fsbd_budget_indicator_view);
        transactionsRecyclerView = (RecyclerView) view.findViewById(R.id.fsbd_transactions_recycler_view);

        transactionsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        backButton.setOnClickListener(this);
        editButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new TransactionAdapter();
        transactionsRecyclerView.setAdapter(adapter);

        updateViews();
    }

    public void setListener(BudgetDetailsListener listener) {
        this.listener = listener;
    }

    public void setEditorListener(ItemEditorListener listener) {
        this.transactionListener = listener;
    }

    /**
     * The list is kept by reference, not copied, so later changes the caller makes to it appear
     * the next time the adapter redraws.
     */
    public void setData(Progress budgetProgress, ArrayList<TransactionRecord> transactions, String currencyCode) {
        this.budgetProgress = budgetProgress;
        this.transactions = transactions;
        this.currencyCode = currencyCode;
        updateViews();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case (R.id.budget_delete):
                // The index must lie within 0 and size minus 1. The record is only passed to the
                // listener; this fragment does not remove it from its own list.
                if (transactionListener != null && selectedPosition < transactions.size())
                    if (selectedPosition > -1) {
                        final TransactionRecord trans = transactions.get(selectedPosition);
                        transactionListener.onItemDeleted(trans);
                    }
                break;
            case (R.id.budget_edit):
                if (transactionListener != null && selectedPosition < transactions.size())
                    if (selectedPosition > -1) {
                        final TransactionRecord trans = transactions.get(selectedPosition);
                        // Editing from the context menu passes true, while a plain tap on a row
                        // passes false for the same record.
                        transactionListener.onItemEdited(trans, true);
                    }
                break;
            default:
        }
        // The return value comes from super even when a menu item was handled above.
        return super.onContextItemSelected(item);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fsbd_back_image_button:
                if (listener != null) {
                    listener.onBackClicked(view);
                }
                break;
            case R.id.fsbd_edit_image_button:
                if (listener != null) {
                    listener.onEditClicked(view, budgetProgress);
                }
                break;
        }
    }

    class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {

        @Override
        public int getItemCount() {
            // A null list counts as empty, so the adapter can be attached before setData.
            return transactions != null ? transactions.size() : 0;
        }

        @Override
        public void onBindViewHolder(TransactionViewHolder holder, final int position) {
            bindDateHeader(holder, position);
            final TransactionRecord record = transactions.get(position);
            String amountText;
            final int amountType = record.type;
            final String displayedName;
            // Transfers use a generic label, type 0 for the icon lookup and a blue color; other
            // records show their note, or the category name when the note is empty.
            if (record.hasTransfer()) {
                displayedName = getActivity().getString(R.string.transfer);
            } else {
                String note = record.note;
                // Uses the record's note as the name when it is non-empty, and the category
                // name otherwise.
                displayedName = (note != null && note.length() > 0) ? record.note : record.categoryName;
            }
            final int accountId = record.categoryImage;
            int resId = IconResolver.getCheckedIconResourceId(getActivity(), accountId, record.hasTransfer() ? 0 : record.type, false);
            int color;
            if (record.hasTransfer()) {
                color = ContextCompat.getColor(getActivity(), R.color.background_blue_transparent);
            } else {
                color = ContextCompat.getColor(getActivity(), (amountType == 0) ? R.color.expense_color : R.color.income_color);
            }
            // Type 0 is treated as an expense and gets "-", and every other type gets "+"; for
            // example type 0 with amount 12.5 shows "-" followed by the formatted 12.5, in the
            // expense color.
            amountText = ((amountType == 0) ? "-" : "+") + AmountFormatter.format(record.amount);
            // The second line reads as the formatted time, then a comma, then the account name, or
            // nothing after the comma when the name is null.
            holder.accountTextView.setText(new StringBuilder(AccountFormatter.getInstance().formatTime(getActivity(), record.time))
                    .append(", ")
                    .append((record.accountName == null) ? "" : record.accountName));
            holder.nameTextView.setText(displayedName);
            holder.categoryImageView.setImageResource(resId);
            holder.amountTextView.setText(amountText);
            holder.currencyTextView.setText(record.currency);
            holder.amountTextView.setTextColor(color);

            // Listeners are set again on each bind because holders are reused and the record they
            // capture changes with the position.
            holder.mainContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (transactionListener != null)
                        transactionListener.onItemEdited(record, false);
                }
            });

            // Returning false leaves the long press unconsumed, so Android goes on to show the
            // context menu, which then acts on the position stored here.
            holder.mainContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    setSelectedPosition(position);
                    return false;
                }
            });

            holder.mainContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    setSelectedPosition(position);
                    return false;
                }
            });
        }

        @Override
        public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.statistic_item_account_detail, parent, false);
            return new TransactionViewHolder(view);
        }

        // Shows the date header only on the first item of each day.
        public void bindDateHeader(TransactionViewHolder holder, int position) {
            TransactionRecord record = transactions.get(position);
            if (position == 0) {
                String strDate = DateUtils.formatRelativeDay(getActivity(), record.time);
                holder.headerTextView.setVisibility(View.VISIBLE);
                holder.headerTextView.setText(strDate);
            } else {
                int prevPos = position - 1;
                TransactionRecord previousRec = transactions.get(prevPos);
                long previousTime = previousRec.time;
                long time = record.time;
                boolean notEqualToPreviousDay = !DateUtils.isSameDay(previousTime, time);
                String strDate = DateUtils.formatRelativeDay(getActivity(), time);
                holder.headerTextView.setVisibility(notEqualToPreviousDay ? View.VISIBLE : View.GONE);
                // Visibility and text are both set on every bind because recycled holders may
                // still show the previous row's header.
                holder.headerTextView.setText(notEqualToPreviousDay ? strDate : null);
            }
        }

        /**
         * Holds one row's views and builds the edit/delete context menu for that row's container.
         */
        class TransactionViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
            TextView headerTextView;
            LinearLayout mainContainer;
            ImageView categoryImageView;
            TextView nameTextView, accountTextView, amountTextView, currencyTextView;

            public TransactionViewHolder(View itemView) {
                super(itemView);
                headerTextView = (TextView) itemView.findViewById(R.id.sit_header_text_view);
                mainContainer = (LinearLayout) itemView.findViewById(R.id.sit_main_container);
                categoryImageView = (ImageView) itemView.findViewById(R.id.sit_category_image_view);
                nameTextView = (TextView) itemView.findViewById(R.id.sit_name_text_view);
                accountTextView = (TextView) itemView.findViewById(R.id.sit_account_tyme_text_view);
                amountTextView = (TextView) itemView.findViewById(R.id.sit_amount_text_view);
                currencyTextView = (TextView) itemView.findViewById(R.id.sit_currency_text_view);

                // The menu item ids match the cases handled in onContextItemSelected.
                mainContainer.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Both items use group 0 and order 0, so they keep the order in which they are
                // added: edit first, then delete.
                menu.add(0, R.id.budget_edit, 0, R.string.edit);
                menu.add(0, R.id.budget_delete, 0, R.string.delete);
            }
        }
    }

}
