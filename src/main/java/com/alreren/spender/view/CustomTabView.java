/*
 * Shows two text tabs, expense and income, inflated from view_custom_tab, and keeps one of them
 * selected at a time, starting with expense. A click on a tab first tells the listener, but only
 * when that tab was not already selected, and then moves the selection to it. Position 0 is
 * expense and 1 is income, and the listener receives that same number as both of its arguments.
 * setSelectedPosition changes the selection without telling the listener.
 */
package com.alreren.spender.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alreren.spender.R;

public class CustomTabView extends FrameLayout implements View.OnClickListener{

    private OnTabSelectedListener tabSelectedListener;
    private TextView expenseTab, incomeTab;

    public CustomTabView(Context context) {
        super(context);
        initViews(null);
    }


    public CustomTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);
    }


    public CustomTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(attrs);
    }


    public CustomTabView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(attrs);
    }


    /**
     * Must run once from each constructor: the finds below only succeed after the layout has been
     * inflated into this frame, and every other method reads the two tab fields.
     */
    public void initViews(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_custom_tab, this);

        expenseTab = findViewById(R.id.vct_expense_tab_item);
        expenseTab.setSelected(true);
        incomeTab = findViewById(R.id.vct_income_tab_item);
        incomeTab.setSelected(false);

        expenseTab.setOnClickListener(this);
        incomeTab.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vct_expense_tab_item:
                // The selected state is read before the selection changes. Tapping the tab that is
                // already selected therefore sends nothing, and a listener that calls
                // getSelectedPosition still sees the previous tab.
                if (tabSelectedListener != null && !v.isSelected()) {
                    tabSelectedListener.onTabSelected(0, 0);
                }
                selectExpenseTab();
                break;
            case R.id.vct_income_tab_item:
                if (tabSelectedListener != null && !v.isSelected()) {
                    tabSelectedListener.onTabSelected(1, 1);
                }
                selectIncomeTab();
                break;
        }
    }

    public void selectExpenseTab() {
        expenseTab.setSelected(true);
        incomeTab.setSelected(false);
    }

    public void selectIncomeTab() {
        expenseTab.setSelected(false);
        incomeTab.setSelected(true);
    }

    public int getSelectedPosition() {
        // Returns -1 only when neither tab is selected; the select methods here always leave
        // exactly one selected.
        return expenseTab.isSelected() ? 0 : incomeTab.isSelected() ? 1 : -1;
    }

    public void setSelectedPosition(int position) {
        // Any value other than 0, such as -1 or 5, selects the income tab.
        if (position == 0) {
            selectExpenseTab();
        } else {
            selectIncomeTab();
        }
    }

    public void setExpenseText(String text) {
        expenseTab.setText(text);
    }

    public void setIncomeText(String text) {
        incomeTab.setText(text);
    }

    public void setOnTabSelectedListener(OnTabSelectedListener l) {
        this.tabSelectedListener = l;
    }

    public interface OnTabSelectedListener {
        void onTabSelected(int position, int tabType);
    }
}
