/*
 * Loads the current month's budget data from FinanceDatabase and pushes it to a BudgetView.
 * loadBudgets fetches the default currency and sorted category totals for the list.
 * loadBudgetDetails remembers the id, collects that category's transactions for the month without
 * transfers, and finds its Progress among the totals; reload repeats the last detail load.
 * resetBudget and updateBudget write category changes and then ask the view to refresh. Database
 * errors are caught, so fields can keep values from an earlier load.
 */
package com.alreren.spender.activity.statistic.budget;

import app.database.DatabaseException;
import app.database.FinanceDatabase;
import app.log.FileLogger;
import app.model.Progress;
import app.model.Tag;
import app.model.TrackedEntry;
import app.model.report.TransactionRecord;
import app.model.report.TransferFilter;
import app.common.core.activity.HostActivity;

import com.alreren.spender.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

public class BudgetPresenter implements BudgetContract {

  private Tag currency;
  private ArrayList<Progress> budgets;
  private BudgetView view;
  /**
   * Null until loadBudgetDetails runs, and reload does nothing until then.
   */
  private Long selectedId;

  private FinanceDatabase repository;
  private HostActivity hostActivity;

  public BudgetPresenter (HostActivity hostActivity, FinanceDatabase repository, BudgetView view) {
    this.view = view;
    this.repository = repository;
    this.hostActivity = hostActivity;
  }

  public String getCurrencyName() {
    // If the query fails, currency keeps its previous value.
    try { currency = repository.getDefaultCurrency(); } catch (DatabaseException e) { e.printStackTrace(); }
    return currency != null ? currency.code : "";
  }

  /**
   * The view is notified even when the lookup or save fails.
   */
  public void resetBudget(long id) {
    try {
      TrackedEntry entry = repository.getCategory(id);
      entry.setBudget(0);
      repository.saveCategoryChanges(entry);
    } catch (DatabaseException e) { e.printStackTrace(); }
    if (view != null) view.onDataChanged();
  }

  public void updateBudget(TrackedEntry entry) {
    boolean updated = false;
    // Saves only when the entry has dirty flags set; only then is the host activity notified,
    // while the view is always told.
    if (entry.getDirtyFlags() != 0) {
      updated = true;
      try { repository.saveCategoryChanges(entry); } catch (DatabaseException e) { FileLogger.logException(e); }
    }

    if (updated) hostActivity.notifyDataChanged();
    if (view != null) view.onDataChanged();
  }

  public void loadBudgetDetails(Long id) {
    selectedId = id;

    String currencyName = getCurrencyName();

    ArrayList<TransactionRecord> items = getCategoryItems(id);
    Calendar calendar = DateUtils.getDefaultCalendar();
    // Month index counted from year zero
    int monthIndex = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);

    try {
      // Calendar.MONTH is zero-based, so January of year Y gives Y*12 and December gives Y*12 +
      // 11, which keeps months consecutive across years.
      budgets = repository.getCategoryTotals(0L, monthIndex, 0);
    } catch (DatabaseException e) { e.printStackTrace(); }

    Progress progress = null;
    // progress stays null when no total carries the requested id.
    for (Progress p : budgets) {
      if (p.id == id) {
        progress = p;
        break;
      }
    }

    if (view != null) view.showBudgetDetails(progress, items, currencyName);
  }

  public ArrayList<TransactionRecord> getCategoryItems(long id) {
    ArrayList<TransactionRecord> items = new ArrayList<>();

    try {
      long from = DateUtils.getMonthStartMillis();
      long to = DateUtils.getMonthEndMillis();
      // An empty list is returned if the query fails.
      items = repository.loadFilteredTransactions(0L, id, from, to, null, TransferFilter.WITHOUT_TRANSFER);
    } catch (DatabaseException e) { e.printStackTrace(); }

    return items;
  }

  public void loadBudgets() {
    try {
      Calendar calendar = DateUtils.getDefaultCalendar();
      int monthIndex = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);

      currency = repository.getDefaultCurrency();
      budgets = repository.getCategoryTotals(0L, monthIndex, 0);
      // Sorted using Progress's natural ordering.
      if (budgets != null) Collections.sort(budgets);
    } catch (DatabaseException e) {
      e.printStackTrace();
      // On failure the view receives an empty list, with whatever currency was last loaded.
      budgets = new ArrayList<>();
    }

    if (view != null) view.showBudgets(budgets, currency);
  }

  public TrackedEntry getBudget(long id) {
    try { return repository.getCategory(id); } catch (DatabaseException e) { e.printStackTrace(); return null; }
  }

  public ArrayList<TrackedEntry> getAllBudgets() {
    ArrayList<TrackedEntry> categories = new ArrayList<>();

    try {
      categories = repository.getCategories(0, true);
    } catch (DatabaseException e) { e.printStackTrace(); }

    return categories;
  }

  public void reload() {
    if (selectedId == null) return;
    loadBudgetDetails(selectedId);
  }
}
