/*
 * Callbacks the presenter uses to push the budget list, budget details and change notices to the
 * screen.
 */
package com.alreren.spender.activity.statistic.budget;

import app.model.Progress;
import app.model.Tag;
import app.model.report.TransactionRecord;

import java.util.ArrayList;

public interface BudgetView {
  void showBudgets(ArrayList<Progress> budgets, Tag currency);
  void onDataChanged();
  void showBudgetDetails(Progress budget, ArrayList<TransactionRecord> items, String currencyName);
}
