package com.alreren.spender.activity.statistic.budget;

// Marker interface implemented by the budget presenter.
public interface BudgetContract {
}
