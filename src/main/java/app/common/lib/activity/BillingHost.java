/*
 * Lets SubscriptionManager start an inventory query without knowing the screen's class;
 * HostActivity implements it.
 */
package app.common.lib.activity;

/**
 * A screen with a billing connection, through which SubscriptionManager re-queries the store.
 */
public interface BillingHost {
    void loadInventory(boolean querySkuDetails);
}
