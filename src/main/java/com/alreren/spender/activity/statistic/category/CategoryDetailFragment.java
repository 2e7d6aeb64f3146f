/*
 * Shows a list of transaction records under a caller-set title, with a back button and per-row
 * edit and delete actions. The host may call setTitle, setTransactions and the listener setters at
 * any time. Each value is kept in a field and applied at once if the view exists, or later in
 * onViewCreated. A plain tap on a row reports onItemEdited(record, false). A long press stores the
 * row position, and the context menu's edit or delete then reports that stored row through
 * onContextItemSelected. Rows get a day header whenever the day changes from the row above.
 */
package com.alreren.spender.activity.statistic.category;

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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.report.TransactionRecord;

import com.alreren.spender.R;
import com.alreren.spender.activity.statistic.SlideTransitionFragment;
import com.alreren.spender.activity.statistic.editor.ItemEditorListener;
import com.alreren.spender.utils.AccountFormatter;
import com.alreren.spender.utils.AmountFormatter;
import com.alreren.spender.utils.DateUtils;
import com.alreren.spender.utils.IconResolver;

import java.util.ArrayList;

public class CategoryDetailFragment extends SlideTransitionFragment implements View.OnClickListener {
    private TextView categoryTextView;
    private RecyclerView recyclerView;
    private View.OnClickListener backClickListener;
    private ImageView backImageView;
    private ItemEditorListener itemActionListener;
    /**
     * Written by a row's long press just before its context menu opens, and read by
     * onContextItemSelected. It keeps its value until the next long press, so it is bounds-checked
     * against the current list before use.
     */
    private int selectedPosition;
    private String title;
    /**
     * Held by reference and read directly by the adapter. Headers compare each row with the one
     * above it, so rows must already be grouped by day; nothing here sorts them.
     */
    private ArrayList<TransactionRecord> transactions;

    /**
     * Created by updateList when the current RecyclerView has no adapter, so a recreated view gets
     * a fresh one.
     */
    private CategoryAdapter adapter;

    /**
     * Nothing goes into arguments or saved state, so an instance recreated by the system has no
     * title and no rows until the host calls the setters again.
     */
    public static CategoryDetailFragment newInstance() {
        CategoryDetailFragment fragment = new CategoryDetailFragment();
        return fragment;
    }

    private void updateTitle() {
        if (categoryTextView != null) {
            categoryTextView.setText(title);
        }
    }

    /**
     * Does nothing until both the view and the rows exist. The first run on each view creates and
     * attaches an adapter; later runs only redraw. The adapter reads the transactions field directly,
     * so a new list needs no new adapter.
     */
    private void updateList() {
        if (recyclerView != null && transactions != null) {
            // Set on an earlier run before the else branch uses it, because the RecyclerView only
            // has an adapter once updateList has attached this.adapter.
            RecyclerView.Adapter adapter = this.adapter;
            if (recyclerView.getAdapter() == null) {
                this.adapter = new CategoryAdapter();
                recyclerView.setAdapter(this.adapter);

            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_category_detail, container, false);
        recyclerView = view.findViewById(R.id.frcd_recycler_view);
        backImageView = view.findViewById(R.id.frcd_back_image_view);
        categoryTextView = view.findViewById(R.id.frcd_category_text_view);
        return view;
    }

    public void setBackClickListener(View.OnClickListener backClickListener) {
        this.backClickListener = backClickListener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies any title and rows that were set before the view existed.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        backImageView.setOnClickListener(this);
        updateList();
        updateTitle();
    }

    public void setItemActionListener(ItemEditorListener itemActionListener) {
        this.itemActionListener = itemActionListener;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_edit:
                // The menu only opens on a bound row, which requires transactions to be set, so no
                // null check is made. The range check stops get from throwing if a smaller list
                // arrived after the long press.
                if (itemActionListener != null && selectedPosition < transactions.size() && selectedPosition > -1) {
                    // True marks an edit chosen from the context menu, while a plain tap on a row
                    // passes false.
                    itemActionListener.onItemEdited(transactions.get(selectedPosition), true);
                }
                break;
            case R.id.menu_delete:
                if (itemActionListener != null && selectedPosition < transactions.size() && selectedPosition > -1) {
                    TransactionRecord record = transactions.get(selectedPosition);
                    itemActionListener.onItemDeleted(record);
                }
        }
        // Both handled items still return the superclass result rather than true.
        return super.onContextItemSelected(item);
    }

    public void setTitle(String title) {
        this.title = title;
        updateTitle();
    }

    public void setTransactions(ArrayList<TransactionRecord> transactions) {
        this.transactions = transactions;
        updateList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public void onClick(View v) {
        // Only the back image registers this fragment as its click listener.
        switch (v.getId()) {
            case R.id.frcd_back_image_view:
                if (backClickListener != null) {
                    backClickListener.onClick(v);
                }
                break;
        }
    }

    class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
        class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
            TextView headerText;
            LinearLayout container;
            ImageView categoryImage;
            TextView nameText;
            TextView accountText;
            TextView amountText;
            TextView currencyText;

            public CategoryViewHolder(View itemView) {
                super(itemView);
                headerText = itemView.findViewById(R.id.sit_header_text_view);
                container = itemView.findViewById(R.id.sit_main_container);
                categoryImage = itemView.findViewById(R.id.sit_category_image_view);
                nameText = itemView.findViewById(R.id.sit_name_text_view);
                accountText = itemView.findViewById(R.id.sit_account_tyme_text_view);
                amountText = itemView.findViewById(R.id.sit_amount_text_view);
                currencyText = itemView.findViewById(R.id.sit_currency_text_view);
                // Registered on the same view as the long-click listener, so a long press stores
                // the position first and then builds this menu.
                container.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // These ids match the cases in the fragment's onContextItemSelected, which handles
                // the choice instead of the holder.
                menu.add(Menu.NONE, R.id.menu_edit, Menu.NONE, R.string.edit);
                menu.add(Menu.NONE, R.id.menu_delete, Menu.NONE, R.string.delete);
            }
        }

        @Override
        public int getItemCount() {
            // A null list gives zero rows, so binding never runs before setTransactions.
            return transactions != null ? transactions.size() : 0;
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, final int position) {
            bindHeader(holder, position);
            final TransactionRecord record = transactions.get(position);
            // Type 0 is treated as an expense, giving a minus sign and the expense colour; any
            // other value is treated as income and gets a plus sign.
            int type = record.type;
            String name;
            // Transfers use the transfer label, icon type 0 and the blue colour. Otherwise the
            // record's note is shown when it is non-empty, and the category name when it is
            // not.
            if (record.hasTransfer()) {
                name = getActivity().getString(R.string.transfer);
            } else {
                if (record.note != null && record.note.length() > 0) {
                    name = record.note;
                } else {
                    name = record.categoryName;
                }
            }
            // A transfer asks for its icon with type 0, whatever its own type is; any other record
            // passes its own type.
            int imageResId = IconResolver.getCheckedIconResourceId(getActivity(), record.categoryImage, record.hasTransfer() ? 0 : record.type, false);

            // The transfer check comes first, so a transfer is blue even when its type is 0.
            int color = androidx.core.content.ContextCompat.getColor(getActivity(), record.hasTransfer() ? R.color.background_blue_transparent : type == 0 ? R.color.expense_color : R.color.income_color);
            // For example, type 0 gives "-" followed by AmountFormatter's text for the amount, and
            // type 1 gives "+" followed by the same text.
            String amount = (type == 0 ? "-" : "+") + (AmountFormatter.formatAmount(record.amount));
            String accountName = record.accountName != null ? record.accountName : "";
            String timeText = AccountFormatter.getInstance().formatTime(getActivity(), record.time);
            // Shows the formatted time, then ", ", then the account name. A null name becomes "",
            // which leaves the text ending in ", ".
            holder.accountText.setText(new StringBuilder(timeText).append(", ").append(accountName));
            holder.nameText.setText(name);
            holder.categoryImage.setImageResource(imageResId);
            holder.amountText.setText(amount);
            holder.currencyText.setText(record.currency);
            holder.amountText.setTextColor(color);
            // A new listener is made on each bind so that it holds this row's record, not the
            // record the recycled holder showed before.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemActionListener != null) {
                        itemActionListener.onItemEdited(record, false);
                    }
                }
            });

            holder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the long click unconsumed, so the view goes on to
                    // show the context menu from the holder.
                    setSelectedPosition(position);
                    return false;
                }
            });
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row uses one layout; viewType is not read.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.statistic_item_account_detail, parent, false);
            return new CategoryViewHolder(itemView);
        }

        // Shows a day header on the first row and whenever the day differs from the previous row
        public void bindHeader(CategoryViewHolder holder, int position) {
            TransactionRecord item = transactions.get(position);
            String text;
            boolean isHeader;

            if (position == 0) {
                isHeader = true;
                text = DateUtils.formatRelativeDay(getActivity(), item.time);

            } else {
                TransactionRecord prev = transactions.get(position - 1);
                // For example, rows at 09:00 and 18:00 on the same day give the second row no
                // header, while a row on the next day gets one.
                isHeader = !DateUtils.isSameDay(prev.time, item.time);
                text = DateUtils.formatRelativeDay(getActivity(), item.time);
            }

            holder.headerText.setVisibility(isHeader ? View.VISIBLE : View.GONE);
            // Null clears any header text left in a recycled holder.
            holder.headerText.setText(isHeader ? text : null);
        }
    }
}
