/*
 * Before every test, marks the purchase as not approved, takes the app's database, creates the
 * Wallet account in USD, and keeps the first two expense categories as fields that subclasses
 * read.
 */
package com.alreren.spender.dashboard;

import static com.alreren.spender.JobsApp.USD;
import static com.alreren.spender.database.AccountItemsTest.createFirstAccount;

import com.alreren.spender.JobsApp;

import org.junit.Before;

import app.common.core.billing.util.BillingHelper;
import app.database.FinanceDatabase;
import app.model.TrackedEntry;

/** An unpaid install with its first account, Wallet in USD, and the first two expense categories. */
abstract class DashboardCase {
    FinanceDatabase database;
    long wallet;
    TrackedEntry food;
    TrackedEntry transport;

    @Before
    public void setUp() throws Exception {
        BillingHelper.setPurchaseApproved(false);
        database = JobsApp.database();
        wallet = createFirstAccount(database, USD, "Wallet");
        food = database.getCategories(0).get(0);
        transport = database.getCategories(0).get(1);
    }
}
