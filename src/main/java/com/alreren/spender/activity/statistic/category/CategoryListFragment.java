/*
 * Lists per-category totals for a period below a header row that holds expense and income tabs,
 * both totals and the period range. The host passes a PeriodGroup to setReportData. refreshAdapter
 * then picks the expense or income list by selectedTab and gives it to SummaryAdapter without
 * animation. Tapping a tab in the header changes selectedTab and swaps the list with animation.
 * Tapping a row passes the group's summary and that category to OnItemClickListener. The scroll
 * listener is kept so it can be attached once the view exists, and the tab survives recreation
 * under the "type" key.
 */
package com.alreren.spender.activity.statistic.category;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alreren.spender.activity.statistic.StatisticActivity;
import app.model.report.CategorySummary;
import app.model.report.PeriodGroup;
import app.model.report.PeriodTotals;
import app.model.report.StatisticPeriod;

import com.alreren.spender.R;
import com.alreren.spender.activity.statistic.AnimatedRecyclerAdapter;
import com.alreren.spender.utils.AmountFormatter;
import com.alreren.spender.utils.DateUtils;
import com.alreren.spender.utils.IconResolver;
import com.alreren.spender.view.AutoResizeTextView;
import com.alreren.spender.view.CustomTabView;

import java.util.ArrayList;

public class CategoryListFragment extends Fragment {
    /**
     * Index 0 means expenses and any other value means incomes. It is written by onTabSelected and
     * saved in onSaveInstanceState.
     */
    private int selectedTab;
    private RecyclerView recyclerView;
    /**
     * Kept so it can be attached once the view exists and removed later by removeScrollListener.
     */
    private RecyclerView.OnScrollListener scrollListener;
    private PeriodGroup reportData;
    /**
     * Null until onViewCreated, so refreshAdapter does nothing before then.
     */
    private SummaryAdapter adapter;
    private OnItemClickListener itemClickListener;

    private void refreshAdapter() {
        if (adapter != null && reportData != null) {
            // Tab 0 shows getExpenses; any other value shows getIncomes. Data set this way is
            // shown without animation.
            ArrayList<CategorySummary> items = selectedTab == 0 ? reportData.getExpenses() : reportData.getIncomes();
            adapter.setItems(items, false);
        }
    }

    private void updateScrollListener() {
        if (recyclerView != null && scrollListener != null) {
            // Removing first keeps the listener from being added twice when both setScrollListener
            // and onViewCreated reach this method.
            recyclerView.removeOnScrollListener(scrollListener);
            recyclerView.addOnScrollListener(scrollListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_categories_list, container, false);
        view.setRotationY(180);
        // Restores the tab from the "type" key that onSaveInstanceState writes, else tab 0.
        selectedTab = savedInstanceState != null ? savedInstanceState.getInt("type", 0) : 0;
        recyclerView = view.findViewById(R.id.fsp_recycler_view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new adapter is made for each view and starts with no items until refreshAdapter fills
        // it.
        adapter = new SummaryAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        updateScrollListener();
        // Shows report data that was set before the view existed.
        refreshAdapter();
    }


    public void setScrollListener(RecyclerView.OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
        updateScrollListener();
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setReportData(PeriodGroup reportData) {
        this.reportData = reportData;
        refreshAdapter();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("type", selectedTab);
    }

    public RecyclerView getRecyclerView() {
        // Null until onCreateView has run.
        return recyclerView;
    }

    public void removeScrollListener() {
        // The field keeps the listener, so a later setScrollListener or onViewCreated attaches it
        // again.
        if (recyclerView != null && scrollListener != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }
    }

    public interface OnItemClickListener {
        /**
         * The summary comes from reportData.getSummary() at the time of the tap and may be null.
         */
        void onItemClick(PeriodTotals summary, CategorySummary item);
    }

    // Position 0 holds the summary header with the tabs; category rows follow it
    class SummaryAdapter extends AnimatedRecyclerAdapter<SummaryAdapter.SummaryViewHolder> implements CustomTabView.OnTabSelectedListener {
        @Override
        public int getItemCount() {
            // The header is always counted. A null list gives 1 row, and 3 categories give 4.
            return items != null ? items.size() + 1 : 1;
        }

        /**
         * The item at index i is shown at adapter position i + 1.
         */
        private ArrayList<CategorySummary> items;

        private void bindSummary(SummaryViewHolder holder) {
            String income, expense;

            // Any nonzero tab value maps to tab position 1.
            holder.tabView.setSelectedPosition(selectedTab == 0 ? 0 : 1);
            holder.tabView.setOnTabSelectedListener(this);

            // With no reportData, the tab texts and period text are left as they are.
            if (reportData != null) {
                PeriodTotals summary = reportData.getSummary();
                expense = "0";
                income = "0";

                if (summary != null) {
                    // A sign is added only for a non-null, nonzero amount. An expense of 0 shows
                    // formatExpense() alone, while 25 shows "-" followed by formatExpense().
                    expense = (summary.getExpenseAmount() != null && summary.getExpenseAmount().floatValue() != 0 ? "-" : "") + summary.formatExpense();
                    income = (summary.getIncomeAmount() != null && summary.getIncomeAmount().floatValue() != 0 ? "+" : "") + summary.formatIncome();
                }

                holder.tabView.setExpenseText(expense);
                holder.tabView.setIncomeText(income);

                if (summary != null) {
                    holder.periodText.setText(summary.formatRange(getActivity()));
                } else {
                    // With no summary, the range runs from the period start up to now. The cast
                    // requires the host to be a StatisticActivity.
                    StatisticPeriod period = ((StatisticActivity) getActivity()).getStatisticState().getPeriodType();
                    long now = DateUtils.getCurrentTimeMillis();
                    long startPeriod = period.getPeriodStart(now);
                    String periodRange = DateUtils.formatPeriodRange(getActivity(), period, startPeriod, now);
                    holder.periodText.setText(periodRange);
                }
            }
        }

        @Override
        public void onTabSelected(int position, int type) {
            // Stores the tab's type, not its position; position is not read here.
            selectedTab = type;
            PeriodGroup data = reportData;
            // A tab switch swaps the list with animation enabled, unlike refreshAdapter. Without
            // reportData the list stays empty and the header shows the tab's no-data text.
            setItems(data == null ? null : type == 0 ? data.getExpenses() : data.getIncomes(), true);
        }

        @Override
        public void onBindViewHolder(final SummaryViewHolder holder, int position) {
            final int type = getItemViewType(position);

            switch (type) {
                case 1:
                    // Turns the adapter position into a list index because the header takes
                    // position 0. For example, position 1 reads items[0].
                    position--;
                    holder.amountText.setTextColor(androidx.core.content.ContextCompat.getColor(getActivity(), selectedTab == 0 ? R.color.expense_color : R.color.income_color));

                    final CategorySummary summary = items.get(position);

                    String sign = selectedTab == 0 ? "-" : "+";
                    String formattedTotal = AmountFormatter.formatAmount(summary.total);
                    String amount = sign + formattedTotal;
                    holder.nameText.setText(summary.categoryName);
                    holder.amountText.setText(amount);
                    holder.currencyText.setText(summary.currency);

                    // The selected tab is passed as the icon type, so expense rows ask for type 0.
                    int iconResId = IconResolver.getCheckedIconResourceId(getActivity(), summary.icon, selectedTab, false);
                    holder.iconImage.setImageResource(iconResId);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (itemClickListener != null) {
                                // reportData is read when the row is tapped, while the category
                                // was captured when the row was bound.
                                itemClickListener.onItemClick(reportData.getSummary(), summary);
                            }
                        }
                    });
                    // Passes the list index, already reduced by one, rather than the adapter
                    // position.
                    super.onBindViewHolder(holder, position);
                    break;
                case 0:
                    bindSummary(holder);
                    // Passes the selected tab index, not the adapter position. Tab 0 checks
                    // expenses and tab 1 incomes; an empty or null list shows the no-data text.
                    bindHeader(holder, holder.tabView.getSelectedPosition());
                    break;
            }
        }

        public void setItems(ArrayList<CategorySummary> items, boolean enableAnimation) {
            this.items = items;
            // The flag stays as set until the next call to setItems.
            setAnimationsEnabled(enableAnimation);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Only two view types exist: 0 for the header and 1 for each category row.
            return position == 0 ? 0 : 1;
        }

        @Override
        public SummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.statistic_item_amount, parent, false);
            // Type 0 gets the header layout and type 1 the amount-row layout.
            View headerView = viewType == 0 ? LayoutInflater.from(parent.getContext()).inflate(R.layout.statistic_item_report_header, parent, false) : view;
            return new SummaryViewHolder(headerView);
        }

        public void bindHeader(SummaryViewHolder holder, int position) {
            // Only 0 and 1 are handled. Any other value leaves text null and visible false, which
            // shows the no-data view with no text.
            String text = null;
            boolean visible = false;

            switch (position) {
                case 0:
                    if (reportData != null && reportData.getExpenses() != null) {
                        visible = reportData.getExpenses().size() > 0;
                    }
                    if (!visible) {
                        text = getString(R.string.empty_expense);
                    }
                    break;
                case 1:
                    if (reportData != null && reportData.getIncomes() != null) {
                        visible = reportData.getIncomes().size() > 0;
                    }
                    if (!visible) {
                        text = getString(R.string.empty_incomes);
                    }
                    break;
            }
            // For example, two expense entries with tab 0 hide the no-data text, while an empty
            // income list with tab 1 shows the income empty message.
            holder.noDataText.setVisibility(visible ? View.GONE : View.VISIBLE);
            holder.noDataText.setText(text);
        }


        class SummaryViewHolder extends RecyclerView.ViewHolder {
            TextView noDataText;
            CustomTabView tabView;
            AutoResizeTextView periodText;
            ImageView iconImage;
            TextView nameText;
            TextView amountText;
            TextView currencyText;

            /**
             * Header and row layouts share this holder, and findViewById gives null for ids
             * missing from the layout. Each bind path therefore only touches the fields of its own
             * layout.
             */
            public SummaryViewHolder(View itemView) {
                super(itemView);
                noDataText = itemView.findViewById(R.id.fsp_nodata_text_view);
                tabView = itemView.findViewById(R.id.fsp_tab_view);
                periodText = itemView.findViewById(R.id.fsp_period_text_view);
                iconImage = itemView.findViewById(R.id.sri_icon_image_view);
                nameText = itemView.findViewById(R.id.sri_name_text_view);
                amountText = itemView.findViewById(R.id.sri_amount_text_view);
                currencyText = itemView.findViewById(R.id.sri_currency_symbol_text_view);
            }
        }
    }
}
