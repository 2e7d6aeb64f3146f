/*
 * Owns at most one BillingHelper per screen and routes store answers back into the screen.
 * loadInventory and connectBilling start a query whose callback first checks that the helper still
 * exists, so answers that arrive after resetBilling or onDestroy are dropped. Otherwise
 * onInventoryLoaded receives the inventory, or null on failure, and the base implementation passes
 * it to SubscriptionManager. Through BillingHost, SubscriptionManager can start the same query
 * from outside.
 */
package app.common.core.activity;

import android.os.Bundle;

import androidx.core.content.ContextCompat;

import app.billing.subscription.BillingResult;
import app.billing.subscription.Inventory;
import app.common.core.billing.util.BillingHelper;
import app.common.lib.activity.BillingHost;

/**
 * The base of the screens that talk to the store: it connects the billing helper, loads the
 * inventory and hands it to onInventoryLoaded, after giving the subscription state to the
 * SubscriptionManager.
 */
public abstract class HostActivity extends BaseActivity implements BillingHost {

    /**
     * Null until billing is set up, and again after resetBilling.
     */
    protected BillingHelper billingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int statusBarColor = getStatusBarColor();
        if (statusBarColor != 0)
            getWindow().setStatusBarColor(ContextCompat.getColor(this, statusBarColor));
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy, so late callbacks find billingHelper null and return.
        resetBilling();
        super.onDestroy();
    }

    /**
     * The colour resource of the status bar; 0 keeps the theme's.
     */
    protected int getStatusBarColor() {
        return 0;
    }

    /**
     * Connects to the store without asking it anything yet.
     */
    public void setupBilling() {
        // An existing helper is reused, so repeated calls connect only once.
        if (billingHelper == null) {
            billingHelper = new BillingHelper(this);
            billingHelper.startSetup(null);
        }
    }

    /**
     * Asks the store for the purchases, and with querySkuDetails also for the prices.
     */
    @Override
    public void loadInventory(boolean querySkuDetails) {
        // Ensures a helper exists; without one the query below would fail on null.
        setupBilling();
        billingHelper.queryInventoryAsync(querySkuDetails, new BillingHelper.InventoryListener() {
            @Override
            public void onInventoryLoaded(BillingResult result, Inventory inventory) {
                // Billing was reset meanwhile: the answer is dropped.
                if (billingHelper == null) return;
                // A failed query passes a null inventory even if one was built, so subclasses only
                // need to test for null.
                HostActivity.this.onInventoryLoaded(result, result.isSuccess() ? inventory : null);
            }
        });
    }

    public void resetBilling() {
        if (billingHelper != null) {
            billingHelper.dispose();
            // Cleared so the null checks in pending callbacks drop their answers.
            billingHelper = null;
        }
    }

    /**
     * Connects to the store and then loads the inventory. When the store is not available,
     * onInventoryLoaded gets a null inventory.
     */
    public void connectBilling(final boolean querySkuDetails) {
        // Creates a new helper on every call, unlike setupBilling.
        billingHelper = new BillingHelper(this);
        billingHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (billingHelper == null) return;
                // On success, loadInventory reuses this helper; on failure, the result goes
                // straight to onInventoryLoaded with no inventory.
                if (result.isSuccess()) loadInventory(querySkuDetails);
                else onInventoryLoaded(result, null);
            }
        });
    }

    /**
     * Subclasses that override this call super first, so the subscription state is current.
     */
    protected void onInventoryLoaded(BillingResult result, Inventory inventory) {
        // A null inventory leaves the stored state as it was, so a store outage does not end a
        // subscription.
        if (inventory != null)
            subscriptionManager.updateState(inventory);
    }
}
