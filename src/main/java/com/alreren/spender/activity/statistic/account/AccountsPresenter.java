/*
 * Marker interface with no methods, implemented by AccountsPresenterImpl.
 */
package com.alreren.spender.activity.statistic.account;

public interface AccountsPresenter {
}
