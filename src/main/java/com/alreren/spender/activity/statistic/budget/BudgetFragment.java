/*
 * Shows the current month's budgets as a scrolling list. The list has a header row with the month
 * name and a combined spent-of-total line, then one row per Progress, plus a footer row only when
 * there are no budgets. The host supplies data through setBudgets and receives user actions
 * through BudgetListener: the close and add buttons, row taps, and edit or delete from a
 * long-press context menu. A long press stores the row's list index in selectedPosition before the
 * context menu opens, and both the edit action and the delete dialog read that index later. A
 * shadow view appears once the list is scrolled down from its starting point.
 */
package com.alreren.spender.activity.statistic.budget;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alreren.spender.R;
import com.alreren.spender.activity.statistic.TransitionFragment;
import com.alreren.spender.utils.DateUtils;
import com.alreren.spender.utils.DimenUtils;
import com.alreren.spender.view.IndicatorView;

import app.model.Progress;

import java.util.ArrayList;

public class BudgetFragment extends TransitionFragment
  implements View.OnClickListener {
  private RecyclerView recyclerView;
  private ImageButton closeButton;
  private View shadowView;
  private ImageView addImage;

  /**
   * May be null; every place that calls it checks for null first.
   */
  private BudgetListener listener;

  /**
   * Held by reference and null until setBudgets is called; the adapter treats null the same as an
   * empty list.
   */
  private ArrayList<Progress> budgets;
  private BudgetAdapter adapter;

  /**
   * Takes no arguments, so the list and the listener must be supplied afterwards through
   * setBudgets and setListener.
   */
  public static BudgetFragment newInstance () {
    BudgetFragment fragment = new BudgetFragment();
    return fragment;
  }

  /**
   * The budget is read from selectedPosition when the user confirms, not when the dialog opens, so
   * it is whatever sits at that index at confirm time.
   */
  private void showDeleteDialog() {
    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
    dialog.setTitle(null);
    dialog.setMessage(getString(R.string.budget_delete_question));
    dialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // selectedPosition is a list index (adapter position minus the header row), so the valid
        // range is 0 to size - 1; out-of-range values do nothing.
        if (listener != null && selectedPosition < budgets.size() && selectedPosition > -1) {
          Progress budget = budgets.get(selectedPosition);
          listener.onDeleteBudget(budget);
        }

        dialog.dismiss();
      }
    });
    dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  /**
   * The adapter is null until onViewCreated, so calling setBudgets earlier only stores the list,
   * and the adapter reads the field once it is created.
   */
  private void refreshAdapter() {
    RecyclerView.Adapter adapter = this.adapter;
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  protected boolean animating;
  /**
   * Zero means no indicator animation has run yet; animateIndicator reads and updates this value.
   */
  protected long lastAnimationTime;

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_statistic_budget, container, false);

    recyclerView = view.findViewById(R.id.fsb_recycler_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    closeButton = view.findViewById(R.id.fsb_close_image_button);
    shadowView = view.findViewById(R.id.fsb_shadow_view);
    addImage = view.findViewById(R.id.fsb_add_budget_image_view);

    // Both buttons share this fragment's onClick, which tells them apart by view id.
    closeButton.setOnClickListener(this);
    addImage.setOnClickListener(this);

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The adapter reads the fragment's budgets field directly, so later data changes only need
    // notifyDataSetChanged.
    adapter = new BudgetAdapter();
    recyclerView.setAdapter(adapter);
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      // Sum of all vertical deltas since the listener was attached; for example, scrolling down
      // 120 and back up 120 returns it to 0 and hides the shadow.
      int scrollOffset = 0;

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        scrollOffset += dy;
        shadowView.setVisibility(scrollOffset > 0 ? View.VISIBLE : View.INVISIBLE);
      }
    });
  }

  public void setListener(BudgetListener listener) {
    this.listener = listener;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The menu ids come from BudgetViewHolder.onCreateContextMenu. Edit acts immediately, while
    // delete asks for confirmation first; both fall through to super's result.
    switch (item.getItemId()) {
      case R.id.menu_edit:
        if (listener != null && selectedPosition < budgets.size() && selectedPosition > -1) {
          Progress budget = budgets.get(selectedPosition);
          listener.onEditBudget(budget);
        }
        break;
      case R.id.menu_delete:
        showDeleteDialog();
        break;
    }

    return super.onContextItemSelected(item);
  }

  public void setBudgets(ArrayList<Progress> budgets) {
    this.budgets = budgets;
    refreshAdapter();
  }

  /**
   * An index into budgets, not an adapter position; it starts at 0 until a long press sets it.
   */
  private int selectedPosition;

  public void setSelectedPosition(int position) {
    selectedPosition = position;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.fsb_add_budget_image_view:
        if (listener != null) listener.onAddClick(v);
        break;
      case R.id.fsb_close_image_button:
        if (listener != null) listener.onCloseClick(v);
        break;
    }
  }

  public interface BudgetListener {
    void onCloseClick (View view);
    void onBudgetClick(View view, Progress progress);
    void onDeleteBudget(Progress progress);
    void onEditBudget(Progress progress);
    void onAddClick(View view);
  }

  /**
   * Adapter position 0 is the header, positions 1..n map to budgets[position - 1], and when there
   * are no budgets position 1 is the footer instead.
   */
  class BudgetAdapter extends RecyclerView.Adapter<BudgetAdapter.BudgetViewHolder> {
    /**
     * Builds four spans that alternate between the muted colour and black: label, spent amount,
     * separator, then total with unit. For example, spent 120, total 500 and unit u give "<label>
     * 120 <separator> 500 u".
     */
    private SpannableStringBuilder buildSpentText(int spent, int total, String unit) {
      SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
      SpannableString first = new SpannableString(BudgetFragment.this.getString(R.string.budget_spent) + " ");
      first.setSpan(new ForegroundColorSpan(ContextCompat.getColor(BudgetFragment.this.getContext(), R.color.color_budget_text1)), 0, first.length(), 0);
      stringBuilder.append(first);

      SpannableString second = new SpannableString(String.valueOf(spent));
      second.setSpan(new ForegroundColorSpan(ContextCompat.getColor(BudgetFragment.this.getContext(), R.color.common_black)), 0, second.length(), 0);
      stringBuilder.append(second);

      SpannableString third = new SpannableString(" " + BudgetFragment.this.getString(R.string.budget_separator) + " ");
      third.setSpan(new ForegroundColorSpan(ContextCompat.getColor(BudgetFragment.this.getContext(), R.color.color_budget_text1)), 0, third.length(), 0);
      stringBuilder.append(third);

      SpannableString fourth = new SpannableString(total + " " + unit);
      fourth.setSpan(new ForegroundColorSpan(ContextCompat.getColor(BudgetFragment.this.getContext(), R.color.common_black)), 0, fourth.length(), 0);
      stringBuilder.append(fourth);

      return stringBuilder;
    }

    /**
     * Adds in float and truncates only once at the end, so 10.6 + 10.6 gives 21, whereas
     * truncating each row gives 20. Callers must make sure budgets is non-null.
     */
    private int getSpentSum() {
      float total = 0;
      for (Progress budget : budgets) total += budget.spent;
      return (int) total;
    }

    private int getTotalSum() {
      float total = 0;
      for (Progress budget : budgets) total += budget.total;
      return (int) total;
    }

    /**
     * The header shows the combined total using only the first budget's unit.
     */
    private String getFirstUnit() {
      if (budgets == null || budgets.size() == 0) return "";
      Progress budget = budgets.get(0);
      return budget.unit;
    }

    private boolean isEmpty() {
      return budgets == null || budgets.size() == 0;
    }

    @Override
    public int getItemCount() {
      // An empty list still yields 2 rows (header and footer); n budgets give n + 1 rows.
      return isEmpty() ? 2 : budgets.size() + 1;
    }

    @Override
    public void onBindViewHolder(BudgetViewHolder holder, int position) {
      int type = getItemViewType(position);
      switch (type) {
        case 0:
          if (budgets != null && budgets.size() > 0) {
            int spent = getSpentSum();
            int total = getTotalSum();
            String unit = getFirstUnit();
            holder.headerSpentText.setVisibility(View.VISIBLE);
            holder.headerSpentText.setText(buildSpentText(spent, total, unit), TextView.BufferType.SPANNABLE);
          } else {
            holder.headerSpentText.setVisibility(View.INVISIBLE);
          }

          // The extra 40 dp at the bottom of the header applies only when budget rows follow it.
          int bottomPadding = budgets != null && budgets.size() > 0 ? DimenUtils.dpToPx(40) : DimenUtils.dpToPx(0);
          int sidePadding = DimenUtils.dpToPx(25);
          holder.mainLayout.setPadding(sidePadding, 0, sidePadding, bottomPadding);

          holder.monthText.setText(DateUtils.getCurrentMonthName());
          holder.itemView.setOnLongClickListener(null);
          break;
        case 1:
          // Subtracts 1 to skip the header row.
          final int index = position - 1;
          final Progress budget = budgets.get(index);
          // The amounts are truncated to int for display only; the bar and amountText use the
          // original values.
          int spentNumber = (int) budget.spent;
          int totalNumber = (int) budget.total;

          String spentText = String.format(BudgetFragment.this.getString(R.string.budget_spent_format), spentNumber, totalNumber, budget.unit);
          holder.categoryText.setText(budget.name);
          holder.spentText.setText(spentText);

          holder.budgetIndicator.setPercent((int)budget.getPercentSpent());
          // The bar is hidden from 100% upward, that is, once the budget is fully spent or
          // exceeded.
          holder.budgetIndicator.setVisibility(budget.getPercentSpent() >= 100 ? View.GONE : View.VISIBLE);

          animateIndicator(holder.budgetIndicator);
          Log.d("getSpentPercent", budget.getPercentSpent() + " " + holder.budgetIndicator.getVisibility());
          holder.amountText.setText(budget.getDisplayText());
          // A negative remaining amount (over budget) switches the amount text to the expense
          // colour.
          int color = budget.getRemaining() >= 0 ? R.color.common_black : R.color.expense_color;
          holder.amountText.setTextColor(ContextCompat.getColor(BudgetFragment.this.getContext(), color));
          // Returning false lets the long press continue to the context menu registered in
          // BudgetViewHolder, after the index has been stored here.
          holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
              setSelectedPosition(index);
              return false;
            }
          });
          // A tap passes the bound Progress object itself, not its index.
          holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              if (listener != null) {
                listener.onBudgetClick(view, budget);
              }
            }
          });
          break;
      }
    }

    // Animates only while items are bound within 300 ms of the previous animation
    private void animateIndicator(IndicatorView indicatorView) {
      // The first call always animates. For binds at 0, 100 and 250 ms, each one animates and
      // moves the timestamp. A bind at 600 ms returns without updating the timestamp, so every
      // later bind also skips.
      if (lastAnimationTime > 0) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastAnimationTime > 300) {
          animating = false;
          return;
        }
      }

      indicatorView.startAnimation(1000);
      lastAnimationTime = System.currentTimeMillis();
    }

    @Override
    public int getItemViewType(int position) {
      // Type 0 is the header, type 2 is the footer (only position 1 of an empty list), and
      // everything else is type 1.
      if (position == 0) return 0;
      if (isEmpty() && position == getItemCount() - 1) {
        return 2;
      } else {
        return 1;
      }
    }

    @Override
    public BudgetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // The item layout is inflated first and stays in use only for type 1; header and footer
      // replace it.
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.statistic_budget_list_item, parent, false);
      if (viewType == 0)
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.statistic_budget_list_header, parent, false);
      if (viewType == 2)
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.statistic_budget_list_footer, parent, false);
      return new BudgetViewHolder(view, viewType);
    }
    
    /**
     * One holder class serves all three view types; findViewById leaves a field null when its id
     * is absent from the inflated layout, so only the fields for the holder's own type are usable.
     */
    class BudgetViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
      TextView monthText;
      TextView headerSpentText;
      LinearLayout mainLayout;

      TextView categoryText, amountText;
      TextView spentText;
      IndicatorView budgetIndicator;

      public BudgetViewHolder(View view, int viewType) {
        super(view);

        monthText = view.findViewById(R.id.sblh_month_text_view);
        headerSpentText = view.findViewById(R.id.sblh_spent_text_view);
        mainLayout = view.findViewById(R.id.sblh_main_layout);

        categoryText = view.findViewById(R.id.sbli_category_text_view);
        amountText = view.findViewById(R.id.sbli_ammount_text_view);
        spentText = view.findViewById(R.id.sbli_spent_text_view);
        budgetIndicator = view.findViewById(R.id.sbli_budget_indicator_view);
        if (viewType == 1) view.setOnCreateContextMenuListener(this);
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Selections from these entries arrive in the fragment's onContextItemSelected.
        menu.add(0, R.id.menu_edit, 0, R.string.edit);
        menu.add(0, R.id.menu_delete, 0, R.string.delete);
      }
    }
  }
}
