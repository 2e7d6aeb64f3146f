/*
 * Binds a TransactionRecord list to rows showing name, category icon, time with account, signed
 * amount and currency, plus a relative-day header over the first row of each day. Row clicks and
 * long clicks are passed with the bound position to an ItemListener. Each row also offers an edit
 * and delete context menu, whose ids TodayActivity handles. The list is swapped through setItems,
 * which refreshes every row.
 */
package com.alreren.spender.activity.today;

import android.app.Activity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.model.report.TransactionRecord;

import com.alreren.spender.R;
import com.alreren.spender.utils.AccountFormatter;
import com.alreren.spender.utils.AmountFormatter;
import com.alreren.spender.utils.DateUtils;
import com.alreren.spender.utils.IconResolver;

import java.util.ArrayList;

public class TodayAdapter extends RecyclerView.Adapter<TodayAdapter.ItemViewHolder> {

    /**
     * May be null; clicks are dropped until one is set.
     */
    private ItemListener listener;

    public interface ItemListener {
        void onItemLongClick(TransactionRecord item, int position);

        void onItemClick(TransactionRecord item, int position);
    }

    private ArrayList<TransactionRecord> items;
    private Activity activity;

    /**
     * Keeps the given list reference rather than a copy; the host swaps it later through setItems.
     */
    public TodayAdapter(Activity activity, ArrayList<TransactionRecord> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {
        // The header is bound first, since its visibility depends on the previous record and not
        // just this one.
        bindHeader(holder, position);

        final TransactionRecord item = items.get(position);
        int type = item.type;
        boolean isTransfer = item.hasTransfer();

        // Transfers show a fixed label. Other rows show the note when it is non-empty, else
        // categoryName.
        String name = item.hasTransfer() ? activity.getString(R.string.transfer) : item.note != null && item.note.length() > 0 ? item.note : item.categoryName;

        // Transfers pass type 0 to the icon lookup; other records pass their own type.
        int categoryIconId = IconResolver.getCheckedIconResourceId(activity, item.categoryImage, isTransfer ? 0 : item.type, false);
        // Transfers use the navigation colour, type 0 the expense colour and any other type the
        // income colour.
        int color = ContextCompat.getColor(activity, item.hasTransfer() ? R.color.color_navigation_icon : type == 0 ? R.color.expense_color : R.color.income_color);

        // E.g. an expense of 12 becomes "-" followed by the formatted 12; transfers carry no sign.
        String amountText = (isTransfer ? "" : type == 0 ? "-" : "+") + AmountFormatter.format(item.amount);

        String tagText = item.accountName == null ? "" : item.accountName;

        String time = AccountFormatter.getInstance().formatTime(activity, item.time);
        Log.d("insertItem", item.time + " Today " + DateUtils.formatDateTime(item.time));
        // A null account name yields the time followed by ", " and nothing else.
        String accountText = new StringBuilder(time).append(", ").append(tagText).toString();

        holder.accountText.setText(accountText);
        holder.nameText.setText(name);
        holder.categoryImage.setImageResource(categoryIconId);

        // Only transfers get a leading arrow, pointing left for type 0; 0 clears any drawable left
        // from a recycled row.
        holder.accountText.setCompoundDrawablesWithIntrinsicBounds(isTransfer ? (type == 0 ? R.drawable.ic_arrow_smallon_left : R.drawable.ic_arrow_smallon) : 0, 0, 0, 0);
        holder.currencyText.setText(item.currency);
        holder.amountText.setText(amountText);
        holder.amountText.setTextColor(color);

        // position is captured at bind time, so it identifies the row as of its last bind.
        holder.mainContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(item, position);
                }
            }
        });

        holder.mainContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                if (listener != null) {
                    listener.onItemLongClick(item, position);
                }

                // Returning false leaves the long click unconsumed, so the view goes on to show
                // the context menu registered in ItemViewHolder.
                return false;
            }
        });
    }

    public void setItems(ArrayList<TransactionRecord> items) {
        this.items = items;

        // Full refresh, because the whole list is replaced.
        notifyDataSetChanged();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.statistic_item_account_detail, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * The header shows on row 0 and wherever the day differs from the previous row. Visibility is
     * set in both branches because a recycled holder may still show a header from an earlier bind.
     */
    public void bindHeader(ItemViewHolder holder, int position) {
        TransactionRecord currentInfo = items.get(position);

        if (position == 0) {
            String titleText = DateUtils.formatRelativeDay(activity, currentInfo.time);
            holder.headerText.setVisibility(View.VISIBLE);

            holder.headerText.setText(titleText);

        } else {
            TransactionRecord previousInfo = items.get(position - 1);

            // the day header is shown only above the first item of each day
            boolean headerIsVisible = !DateUtils.isSameDay(previousInfo.time, currentInfo.time);


            String titleText = DateUtils.formatRelativeDay(activity, currentInfo.time);

            holder.headerText.setVisibility(headerIsVisible ? View.VISIBLE : View.GONE);
            // Hidden headers get null text so a stale day label is cleared.
            holder.headerText.setText(headerIsVisible ? titleText : null);
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

        TextView headerText;

        LinearLayout mainContainer;

        ImageView categoryImage;
        TextView nameText;
        TextView accountText;
        TextView amountText;
        TextView currencyText;


        public ItemViewHolder(View v) {
            super(v);

            headerText = v.findViewById(R.id.sit_header_text_view);

            mainContainer = v.findViewById(R.id.sit_main_container);
            categoryImage = v.findViewById(R.id.sit_category_image_view);
            nameText = v.findViewById(R.id.sit_name_text_view);
            accountText = v.findViewById(R.id.sit_account_tyme_text_view);
            amountText = v.findViewById(R.id.sit_amount_text_view);
            currencyText = v.findViewById(R.id.sit_currency_text_view);

            mainContainer.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // These ids match the menu_edit and menu_delete cases in
            // TodayActivity.onContextItemSelected.
            menu.add(0, R.id.menu_edit, 0, R.string.edit);
            menu.add(0, R.id.menu_delete, 0, R.string.delete);

        }
    }
}
