/*
 * Shows a slide-in panel for choosing a report period in one of two modes: a scrolling list of
 * PeriodTotals rows, or a pair of date pickers that bound a custom range. The host passes the
 * rows, the current selection and the period type through setData, which may run before or after
 * the view exists. refreshView picks the mode, and it and its helpers return early while the views
 * are still null, so onViewCreated calls refreshView again. Picking a row or pressing apply
 * reports the chosen PeriodTotals through OnPeriodChangeListener, and the title text only forwards
 * its click to OnPeriodSelectorClickListener.
 */
package com.alreren.spender.activity.statistic.category;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alreren.spender.R;
import com.alreren.spender.activity.statistic.SlideTransitionFragment;
import com.alreren.spender.utils.AmountFormatter;
import com.alreren.spender.utils.DateUtils;
import com.alreren.spender.view.CustomSpinner;
import app.model.report.PeriodTotals;
import app.model.report.StatisticPeriod;

import java.util.ArrayList;
import java.util.Calendar;

public class PeriodSelectorFragment extends SlideTransitionFragment implements View.OnClickListener {
    private ImageView backImageView;
    private TextView periodSelectorTextView;
    private RecyclerView recyclerView;
    private PeriodSelectorFragment.PeriodAdapter adapter;
    private StatisticPeriod periodType;
    private ArrayList<PeriodTotals> periods;
    private com.alreren.spender.activity.statistic.category.PeriodSelectorFragment.OnPeriodSelectorClickListener periodSelectorListener;
    private com.alreren.spender.activity.statistic.category.PeriodSelectorFragment.OnPeriodChangeListener periodChangeListener;
    private LinearLayout periodContainer;
    private CustomSpinner fromPeriodSpinner;
    private CustomSpinner toPeriodSpinner;
    private Button applyButton;
    /**
     * Bounds of the custom range. They stay null until ensureFromCalendar or ensureToCalendar
     * creates them, and applyPeriod reads both as epoch milliseconds.
     */
    Calendar fromCalendar;
    Calendar toCalendar;
    /**
     * The current selection. It is set by setData, by a row click or by applyPeriod, and
     * matchesPeriod compares it with each row to place the checkmark and the first scroll.
     */
    private PeriodTotals period;

    private void setFromLabel(String label) {
        this.fromPeriodSpinner.setMainText(label);
    }

    private void setToLabel(String label) {
        this.toPeriodSpinner.setMainText(label);
    }

    private void setApplyVisible(boolean visible) {
        applyButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Passing true shows the custom-range container and passing false shows the list. It returns
     * false and changes nothing while the view is not yet inflated, which lets showCustomPeriod
     * stop before it touches the spinners.
     */
    private boolean togglePeriodViews(boolean selectPeriod) {
        if (this.recyclerView == null || this.periodContainer == null)
            return false;
        this.recyclerView.setVisibility(selectPeriod ? View.GONE : View.VISIBLE);
        this.periodContainer.setVisibility(selectPeriod ? View.VISIBLE : View.GONE);
        return true;
    }

    /**
     * Seeds the start calendar from the app's default calendar so the picker has a first date. A
     * calendar that already exists keeps its chosen date.
     */
    private void ensureFromCalendar() {
        if (this.fromCalendar == null) {
            this.fromCalendar = DateUtils.getDefaultCalendar();
        }
    }

    private void ensureToCalendar() {
        if (this.toCalendar == null) {
            this.toCalendar = DateUtils.getDefaultCalendar();
        }
    }

    /**
     * Builds a new PeriodTotals from the current type and both calendar instants, then closes the
     * panel before it notifies the listener. Both calendars already exist here, because the apply
     * button only becomes visible after showCustomPeriod has created them.
     */
    private void applyPeriod() {
        this.period = new PeriodTotals(this.periodType, this.fromCalendar.getTimeInMillis(), this.toCalendar.getTimeInMillis());
        removeSelf();
        if (periodChangeListener != null)
            periodChangeListener.onPeriodApplied(this.period, this.periodType);
    }

    /**
     * Opens a date dialog on the current start date. Only year, month and day are overwritten when
     * a date is chosen, so the calendar keeps whatever time of day it already held.
     */
    private void showFromDatePicker() {
        ensureFromCalendar();
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                fromCalendar.set(Calendar.YEAR, year);
                fromCalendar.set(Calendar.MONTH, month);
                fromCalendar.set(Calendar.DAY_OF_MONTH, day);
                String dateString = DateUtils.formatDateInAppZone(fromCalendar.getTimeInMillis(), false);
                setFromLabel(dateString);
                // Apply appears only once the other bound exists as well.
                setApplyVisible(toCalendar != null);
            }
        }, this.fromCalendar.get(Calendar.YEAR), this.fromCalendar.get(Calendar.MONTH), this.fromCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setCancelable(true);
        datePickerDialog.setCanceledOnTouchOutside(true);
        datePickerDialog.show();
    }

    /**
     * Same flow as showFromDatePicker, but for the end bound, and it checks the start calendar
     * before showing apply.
     */
    private void showToDatePicker() {
        ensureToCalendar();
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                toCalendar.set(Calendar.YEAR, year);
                toCalendar.set(Calendar.MONTH, month);
                toCalendar.set(Calendar.DAY_OF_MONTH, day);
                String dateString = DateUtils.formatDateInAppZone(toCalendar.getTimeInMillis(), false);
                setToLabel(dateString);
                setApplyVisible(fromCalendar != null);
            }
        }, this.toCalendar.get(Calendar.YEAR), this.toCalendar.get(Calendar.MONTH), this.toCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setCancelable(true);
        datePickerDialog.setCanceledOnTouchOutside(true);
        datePickerDialog.show();
    }

    /**
     * AllPeriod and CustomPeriod show the date range, and every other type shows the list. Nothing
     * happens until setData has supplied a type.
     */
    private void refreshView() {
        if (this.periodType == null){
            return;
        }

        if (this.periodType.isSamePeriod(StatisticPeriod.AllPeriod) || this.periodType.isSamePeriod(StatisticPeriod.CustomPeriod)) {
            showCustomPeriod();
        } else {
            showPeriodList();
        }
        updatePeriodTitle();
    }

    private void showCustomPeriod() {
        if (!togglePeriodViews(true)) return;
        ensureFromCalendar();
        ensureToCalendar();
        String fromText;
        String toText;
        // A stored selection is shown only when the type is CustomPeriod. For example, a selection
        // from the 1st to the 15th of a month seeds both calendars and labels with those dates and
        // shows apply at once. Otherwise both labels show the placeholder text and apply stays
        // hidden until a date is picked.
        if (this.period != null && this.periodType.isSamePeriod(StatisticPeriod.CustomPeriod)) {
            fromCalendar.setTimeInMillis(this.period.getStartTime());
            toCalendar.setTimeInMillis(this.period.getEndTime());
            fromText = DateUtils.formatDateInAppZone(this.period.getStartTime(), false);
            toText = DateUtils.formatDateInAppZone(this.period.getEndTime(), false);
            setApplyVisible(true);
        } else {
            fromText = getString(R.string.period_select_date);
            toText = getString(R.string.period_select_date);
            setApplyVisible(false);
        }
        this.fromPeriodSpinner.setMainText(fromText);
        this.toPeriodSpinner.setMainText(toText);
        // Each refresh sets these listeners again, and each new listener replaces the one before
        // it.
        this.fromPeriodSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFromDatePicker();
            }
        });
        this.toPeriodSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToDatePicker();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Apply starts hidden, and showCustomPeriod or a date pick decides when it appears.
        View view = layoutInflater.inflate(R.layout.fragment_report_periods, viewGroup, false);
        applyButton = view.findViewById(R.id.fp_apply_button);
        applyButton.setVisibility(View.GONE);
        periodContainer = view.findViewById(R.id.fp_period_container);
        fromPeriodSpinner = view.findViewById(R.id.fp_from_period_spinner);
        toPeriodSpinner = view.findViewById(R.id.fp_to_period_spinner);
        recyclerView = view.findViewById(R.id.fp_recycler_view);
        periodSelectorTextView = view.findViewById(R.id.fp_period_selector_text_view);
        backImageView = view.findViewById(R.id.fp_back_image_view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        backImageView.setOnClickListener(this);
        periodSelectorTextView.setOnClickListener(this);
        applyButton.setOnClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Renders data that setData delivered before the views existed.
        refreshView();
    }

    public void setPeriodSelectorListener(com.alreren.spender.activity.statistic.category.PeriodSelectorFragment.OnPeriodSelectorClickListener listener) {
        this.periodSelectorListener = listener;
    }

    public void setPeriodChangeListener(com.alreren.spender.activity.statistic.category.PeriodSelectorFragment.OnPeriodChangeListener listener) {
        this.periodChangeListener = listener;
    }

    /**
     * Stores the rows, the selection and the type, then redraws. If this runs before onCreateView,
     * the steps that need views return early and onViewCreated repeats the refresh.
     */
    public void setData(ArrayList<PeriodTotals> periods, PeriodTotals period, StatisticPeriod periodType) {
        this.periods = periods;
        this.period = period;
        this.periodType = periodType;
        normalizePeriodType();
        refreshView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // "All period" is shown as a custom period range
    private void normalizePeriodType() {
        // periodType must not be null here. After the swap, both refreshView and the title treat
        // an all-time request as CustomPeriod.
        if (this.periodType.isSamePeriod(StatisticPeriod.AllPeriod)){
            this.periodType = StatisticPeriod.CustomPeriod;
        }

        if (this.period == null) return;
        if (this.periodType.isSamePeriod(StatisticPeriod.AllPeriod)) {
            this.period.setPeriod(this.periodType);
        }
    }

    /**
     * Checks for a missing type or an uninflated view, because setData can arrive first.
     */
    private void updatePeriodTitle() {
        if (this.periodType != null && this.periodSelectorTextView != null) {
            this.periodSelectorTextView.setText(getActivity().getString(this.periodType.getNameRes()));
        }
    }

    private void showPeriodList() {
        // Needs both the inflated list and the rows from setData, and otherwise waits for a later
        // refresh.
        if (this.recyclerView == null || this.periods == null) return;
        togglePeriodViews(false);
        // An adapter is created once per view and reused on later refreshes.
        if (this.recyclerView.getAdapter() == null) {
            this.adapter = new PeriodSelectorFragment.PeriodAdapter();
            this.recyclerView.setAdapter(this.adapter);
        } else {
            // The adapter reads the fragment's periods field directly, so a change notice is
            // enough to show new rows.
            this.adapter.notifyDataSetChanged();
        }
        // Scrolls to the first row that matches the current selection. With no match, the scroll
        // position stays where it was.
        for (int i = 0; i < this.periods.size(); i++) {
            PeriodTotals periodObj = this.periods.get(i);
            if (periodObj != null && periodObj.matchesPeriod(this.period)) {
                this.recyclerView.scrollToPosition(i);
                return;
            }
        }
    }

    public StatisticPeriod getPeriodType() {
        return this.periodType;
    }

    @Override
    public void onClick(View v) {
        // Handles the three views registered in onViewCreated. The back button closes the panel
        // before it tells the listener.
        switch (v.getId()) {
            case R.id.fp_apply_button:
                applyPeriod();
                break;
            case R.id.fp_back_image_view:
                removeSelf();
                if (this.periodChangeListener != null)
                    this.periodChangeListener.onBack();
                break;
            case R.id.fp_period_selector_text_view:
                if (this.periodSelectorListener != null)
                    this.periodSelectorListener.onSelectorClick(v);
                break;
        }
    }

    public interface OnPeriodSelectorClickListener {
        void onSelectorClick(View v);
    }

    public interface OnPeriodChangeListener {
        void onBack();

        void onPeriodApplied(PeriodTotals period, StatisticPeriod periodType);
    }

    /**
     * Keeps no list of its own. It reads the fragment's periods and period fields on every call,
     * so new data appears after notifyDataSetChanged.
     */
    class PeriodAdapter extends RecyclerView.Adapter<PeriodSelectorFragment.PeriodAdapter.PeriodViewHolder> {
        @Override
        public PeriodSelectorFragment.PeriodAdapter.PeriodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.statistic_item_period, parent, false);
            return new PeriodSelectorFragment.PeriodAdapter.PeriodViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Shows no rows until setData supplies a list.
            return PeriodSelectorFragment.this.periods != null ? PeriodSelectorFragment.this.periods.size() : 0;
        }

        @Override
        public void onBindViewHolder(PeriodSelectorFragment.PeriodAdapter.PeriodViewHolder holder, int position) {
            PeriodTotals item = PeriodSelectorFragment.this.periods.get(position);
            bindPeriodHeader(holder, position);
            bindPeriodValues(holder, position);
            // Selection state is worked out on every bind, so the notifyDataSetChanged after a
            // click moves the checkmark to the new row.
            holder.checkmarkImageView.setVisibility(item.matchesPeriod(PeriodSelectorFragment.this.period) ? View.VISIBLE : View.INVISIBLE);
            holder.periodItemContainer.setSelected(item.matchesPeriod(PeriodSelectorFragment.this.period));
            holder.periodItemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row tap updates the shared selection and redraws all rows. Unlike apply,
                    // this path leaves the panel open, and it reports the fragment's periodType.
                    PeriodSelectorFragment.this.period = item;
                    notifyDataSetChanged();
                    if (PeriodSelectorFragment.this.periodChangeListener != null) {
                        PeriodSelectorFragment.this.periodChangeListener.onPeriodApplied(
                                PeriodSelectorFragment.this.period,
                                PeriodSelectorFragment.this.periodType
                        );
                    }
                }
            });
        }

        /**
         * A header is shown on the first row and on any row where DateUtils.isDifferentYear
         * reports a change from the previous row's start. Year rows never get one. For example, if
         * row 2 is flagged, headers appear above rows 0 and 2 only.
         */
        public void bindPeriodHeader(PeriodSelectorFragment.PeriodAdapter.PeriodViewHolder holder, int position) {
            PeriodTotals item = PeriodSelectorFragment.this.periods.get(position);
            StatisticPeriod periodType = item.getPeriod();
            String headerText = item.getPeriodTitle();
            if (periodType.isSamePeriod(StatisticPeriod.Year)) {
                holder.headerTextView.setVisibility(View.GONE);
                // The text is cleared as well as hidden because holders are reused between rows.
                holder.headerTextView.setText(null);
                return;
            }
            if (position == 0) {
                holder.headerTextView.setVisibility(View.VISIBLE);
                holder.headerTextView.setText(headerText);
                return;
            }
            PeriodTotals previousItem = PeriodSelectorFragment.this.periods.get(position - 1);
            boolean isDiffYear = DateUtils.isDifferentYear(periodType, previousItem.getStartTime(), item.getStartTime());
            holder.headerTextView.setVisibility(isDiffYear ? View.VISIBLE : View.GONE);
            holder.headerTextView.setText(isDiffYear ? headerText : null);
        }

        /**
         * Amounts are read as floats, and a null amount shows as zero. A sign is added only to a
         * non-zero value, so an income of 12.5 shows as + before the formatted amount, while zero
         * shows with no sign.
         */
        public void bindPeriodValues(PeriodSelectorFragment.PeriodAdapter.PeriodViewHolder holder, int position) {
            PeriodTotals item = PeriodSelectorFragment.this.periods.get(position);
            Log.d("getReportPeriod", DateUtils.formatDateTime(item.getStartTime()) + " " + DateUtils.formatDateTime(item.getEndTime()));
            String periodTitle = item.formatRangeShort(PeriodSelectorFragment.this.getActivity());
            String incomeAmount = String.format(AmountFormatter.formatAmount(item.getIncomeAmount() != null ? item.getIncomeAmount().floatValue() : 0f));
            String formattedIncome = item.getIncomeAmount() != null && item.getIncomeAmount().floatValue() != 0f ? "+" + incomeAmount : incomeAmount;
            String expenseAmount = String.format(AmountFormatter.formatAmount(item.getExpenseAmount() != null ? item.getExpenseAmount().floatValue() : 0f));
            String formattedExpense = item.getExpenseAmount() != null && item.getExpenseAmount().floatValue() != 0f ? "-" + expenseAmount : expenseAmount;
            holder.expenseTextView.setText(formattedExpense);
            holder.incomeTextView.setText(formattedIncome);
            holder.periodNameTextView.setText(periodTitle);
        }

        /**
         * Looks up each row view once per inflated item, so binding does not search the layout
         * again.
         */
        class PeriodViewHolder extends RecyclerView.ViewHolder {
            TextView headerTextView;
            LinearLayout periodItemContainer;
            ImageView checkmarkImageView;
            TextView periodNameTextView;
            TextView expenseTextView;
            TextView incomeTextView;

            public PeriodViewHolder(View itemView) {
                super(itemView);
                this.headerTextView = itemView.findViewById(R.id.spi_header_text_view);
                this.periodItemContainer = itemView.findViewById(R.id.spi_period_container);
                this.checkmarkImageView = itemView.findViewById(R.id.spi_checkmark_image_view);
                this.periodNameTextView = itemView.findViewById(R.id.spi_period_name_text_view);
                this.expenseTextView = itemView.findViewById(R.id.spi_expense_text_view);
                this.incomeTextView = itemView.findViewById(R.id.spi_income_text_view);
            }
        }
    }
}
