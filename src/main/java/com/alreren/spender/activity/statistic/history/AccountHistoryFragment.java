/*
 * Shows transaction records as a list grouped under day headers, with a close button, a scroll
 * shadow and an edit/delete context menu. setEntries stores the list, and updateList attaches or
 * refreshes the adapter once both the view and the entries exist, so entries may arrive before or
 * after onCreateView. A tap sends the record to ItemEditorListener.onItemEdited with false. A long
 * press stores the row in selectedPosition, and the context menu item picked afterwards looks that
 * position up and calls onItemEdited with true or onItemDeleted. The close button goes to
 * CloseListener, and a back press first selects the account page.
 */
package com.alreren.spender.activity.statistic.history;

import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.report.TransactionRecord;

import com.alreren.spender.R;
import com.alreren.spender.activity.statistic.StatisticPage;
import com.alreren.spender.activity.statistic.TransitionFragment;
import com.alreren.spender.activity.statistic.editor.ItemEditorListener;
import com.alreren.spender.utils.AccountFormatter;
import com.alreren.spender.utils.AmountFormatter;
import com.alreren.spender.utils.DateUtils;
import com.alreren.spender.utils.IconResolver;

import java.util.ArrayList;

public class AccountHistoryFragment extends TransitionFragment implements View.OnClickListener {

    /**
     * Receives the clicked close view. The fragment takes no other action on close itself.
     */
    public static interface CloseListener {

        void onClose(View view);

    }

    private CloseListener closeListener;
    private ImageView closeButton;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private View shadowView;

    private ItemEditorListener actionListener;
    private ArrayList<TransactionRecord> entries;
    private HistoryAdapter adapter;
    /**
     * Row index of the last long-pressed item, read when a context menu item is picked. It starts
     * at 0 and is range-checked against entries before use.
     */
    private int selectedPosition;

    public static AccountHistoryFragment newInstance() {
        return new AccountHistoryFragment();
    }

    /**
     * Does nothing until both the view and the entries exist. The first call with both on each view
     * attaches an adapter, and later calls only notify it.
     */
    private void updateList() {
        if (recyclerView == null || entries == null) {
            return;
        }

        // Checks the RecyclerView rather than the adapter field, because a new view from
        // onCreateView has no adapter even if one was made for an earlier view.
        if (recyclerView.getAdapter() == null) {
            adapter = new HistoryAdapter();
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // The empty text and the list swap visibility, so an empty list shows only the message.
        emptyText.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(entries.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * listener is inherited and separate from closeListener. It is told to show the account page
     * before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (listener != null) {
            listener.onPageSelected(StatisticPage.ACCOUNT);
        }
        super.onBackPressed();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_statistic_history, container, false);
        recyclerView = root.findViewById(R.id.fsh_recycler_view);
        closeButton = root.findViewById(R.id.fsh_close_image_view);
        emptyText = root.findViewById(R.id.fsh_empty_text_view);
        shadowView = root.findViewById(R.id.fsh_shadow_view);

        registerForContextMenu(recyclerView);

        return root;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Logs the transition arguments and otherwise leaves the animation to the superclass.
        Log.d("onCreateAnimation", transit + " History " + enter + " " + nextAnim);
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout manager is set here, after onCreateView, and updateList then attaches the
        // adapter if entries have already arrived.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        closeButton.setOnClickListener(this);
        updateList();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The shadow shows only while the list is scrolled away from its top, where the
                // vertical offset is above 0.
                shadowView.setVisibility(recyclerView.computeVerticalScrollOffset() > 0 ? View.VISIBLE : View.GONE);

            }
        });

    }

    public void setListener(CloseListener listener) {
        this.closeListener = listener;
    }

    public void setActionListener(ItemEditorListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.menu_edit:
                // The bounds check skips a position left over from a longer list. -1 and anything
                // at or past the size are ignored.
                if (actionListener != null && selectedPosition < entries.size() && selectedPosition > -1) {
                    actionListener.onItemEdited(entries.get(selectedPosition), true);
                }
                break;
            case R.id.menu_delete:
                if (actionListener != null && selectedPosition < entries.size() && selectedPosition > -1) {
                    actionListener.onItemDeleted(entries.get(selectedPosition));
                }
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Kept by reference, not copied, so later changes by the caller appear only after another
     * setEntries call or a rebind.
     */
    public void setEntries(ArrayList<TransactionRecord> entries) {
        this.entries = entries;
        updateList();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fsh_close_image_view:
                if (closeListener != null) {
                    closeListener.onClose(v);
                }
                break;
        }
    }

    class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

        @Override
        public int getItemCount() {
            // Counts 0 until entries are set, though updateList only attaches the adapter once
            // they are.
            return AccountHistoryFragment.this.entries != null ? AccountHistoryFragment.this.entries.size() : 0;
        }

        @Override
        public void onBindViewHolder(HistoryViewHolder holder, final int position) {

            bindHeader(holder, position);

            final TransactionRecord record = AccountHistoryFragment.this.entries.get(position);

            int type = record.type;
            boolean transfer = record.hasTransfer();
            String title;
            // A transfer's title is the transfer string; otherwise the note is used when
            // non-empty, else the category name.
            if (record.hasTransfer()) {
                title = getActivity().getString(R.string.transfer);
            } else {
                if (record.note != null && record.note.length() > 0) {
                    title = record.note;
                } else {
                    title = record.categoryName;
                }
            }
            // Transfers pass type 0 to the icon lookup whatever their own type is.
            int iconRes = IconResolver.getCheckedIconResourceId(getActivity(), record.categoryImage, transfer ? 0 : record.type, false);
            // An expense (type 0) shows as "-" followed by formatAmount's text in the expense
            // color. Any other type gets "+" and the income color. A transfer gets no sign and the
            // navigation icon color.
            int color = ContextCompat.getColor(getActivity(), transfer ? R.color.color_navigation_icon : type == 0 ? R.color.expense_color : R.color.income_color);
            String amount = (transfer ? "" : type == 0 ? "-" : "+") + AmountFormatter.formatAmount(record.amount);
            String accountName = record.accountName == null ? "" : record.accountName;
            String timeText = AccountFormatter.getInstance().formatTime(AccountHistoryFragment.this.getActivity(), record.time);

            // The second line is the time, a comma, then the account name. A null account name
            // becomes empty, leaving just the time text followed by ", ".
            holder.accountText.setText(new StringBuilder(timeText).append(", ").append(accountName));
            holder.nameText.setText(title);
            holder.categoryImage.setImageResource(iconRes);
            // Only transfers get the small arrow drawable at the start of the account line.
            // Passing 0 clears it from reused rows.
            holder.accountText.setCompoundDrawablesWithIntrinsicBounds(transfer ? R.drawable.ic_arrow_smallon : 0, 0, 0, 0);
            holder.currencyText.setText(record.currency);
            holder.amountText.setText(amount);
            holder.amountText.setTextColor(color);

            // A plain tap opens the record with false, while the context menu's edit passes true.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onItemEdited(record, false);
                    }
                }
            });

            // Returning false leaves the long click unconsumed, so the view goes on to show its
            // context menu after the position is stored. The stored position is the one captured
            // at this bind.
            holder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    setSelectedPosition(position);
                    return false;
                }
            });

        }

        @Override
        public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View root = inflater.inflate(R.layout.statistic_item_account_detail, parent, false);
            return new HistoryViewHolder(root);

        }

        /**
         * A header shows on the first row and wherever the day differs from the row above. With
         * entries at 09:00 and 18:00 on one day and 08:00 on the next, rows 0 and 2 get headers. A
         * day whose entries are not adjacent gets a header each time it reappears.
         */
        public void bindHeader(HistoryViewHolder viewHolder, int position) {

            TransactionRecord record = entries.get(position);
            boolean showHeader = false;

            String header = null;

            if (position == 0) {
                showHeader = true;
                header = DateUtils.formatRelativeDay(getActivity(), record.time);
            } else {
                long time = entries.get(position - 1).time;
                showHeader = !DateUtils.isSameDay(time, record.time);
                header = DateUtils.formatRelativeDay(getActivity(), record.time);
            }

            viewHolder.headerText.setVisibility(showHeader ? View.VISIBLE : View.GONE);
            // Hidden headers have their text cleared so a recycled view does not keep the old day.
            viewHolder.headerText.setText(showHeader ? header : null);

        }

        /**
         * Each row builds its own edit and delete menu on a long press. The fragment's
         * onContextItemSelected handles the chosen item using selectedPosition.
         */
        class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

            TextView headerText;
            LinearLayout container;
            ImageView categoryImage;
            TextView nameText;
            TextView accountText;
            TextView amountText;
            TextView currencyText;

            public HistoryViewHolder(View view) {

                super(view);

                headerText = view.findViewById(R.id.sit_header_text_view);
                container = view.findViewById(R.id.sit_main_container);
                categoryImage = view.findViewById(R.id.sit_category_image_view);
                nameText = view.findViewById(R.id.sit_name_text_view);
                accountText = view.findViewById(R.id.sit_account_tyme_text_view);
                amountText = view.findViewById(R.id.sit_amount_text_view);
                currencyText = view.findViewById(R.id.sit_currency_text_view);

                container.setOnCreateContextMenuListener(this);

            }

            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {

                contextMenu.add(Menu.NONE, R.id.menu_edit, Menu.NONE, R.string.edit);
                contextMenu.add(Menu.NONE, R.id.menu_delete, Menu.NONE, R.string.delete);

            }
        }

    }

}
