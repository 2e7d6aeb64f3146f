/*
 * Turns store answers into a stored subscription state and tells listeners when the state or the
 * unlock flag changes. HostActivity hands loaded inventories to updateState, the purchase flow
 * reports through handlePurchase, and refreshState asks the current BillingHost to query again,
 * with the answer coming back through updateState. isActive and getEnabled read Settings on every
 * call, so nothing here caches them; the prices are kept only in memory.
 */
package app.billing.subscription;

import java.util.ArrayList;

import app.common.lib.activity.BillingHost;
import app.settings.Settings;
import spender.core.app.base.Refreshable;

/**
 * Keeps the subscription state and the prices. The state is active only while the store reports a
 * purchase of one of the two subscription products. The features are "enabled" while it is
 * active, or by the stored unlock that Spender.onDatabaseUpdated grants to users of old versions.
 * Both are kept in Settings.
 */
public class SubscriptionManager {

    public static final String SKU_MONTH = "com.alreren.spender.premium_features_month";
    public static final String SKU_YEAR = "com.alreren.spender.premium_features_year";

    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    public interface SubscriptionListener {
        void onStateChanged(SubscriptionManager manager, int oldState, int newState);
        void onEnabledChanged(SubscriptionManager manager, boolean enabled);
    }

    final Settings settings;
    /**
     * Called in the order added; a listener added twice is called twice.
     */
    final ArrayList<SubscriptionListener> listeners = new ArrayList<>(2);

    /**
     * The screen whose billing connection refreshState uses; null until MainActivity sets it.
     */
    BillingHost host;

    /**
     * Price texts from the store, null until an inventory with details has loaded.
     */
    String monthlyPrice;
    String yearlyPrice;

    public SubscriptionManager(Settings settings) {
        this.settings = settings;
    }

    public boolean isActive() {
        return settings.getSubscriptionState() == STATE_ACTIVE;
    }

    public boolean getEnabled() {
        // True if either source grants the features; for example, an expired subscription with the
        // flag still set stays enabled.
        return settings.getActivationFlag() || isActive();
    }

    public void setEnabled(boolean enabled) {
        // Compares with the stored flag alone, so listeners hear about the flag: with an active
        // subscription and the flag false, setEnabled(true) still reports true although getEnabled
        // was already true.
        if (enabled == settings.getActivationFlag())
            return;
        settings.setActivationFlag(enabled);
        // The loop runs over a copy, so a listener may add or remove listeners from its callback
        // without breaking the iteration.
        ArrayList<SubscriptionListener> copy = new ArrayList<>(listeners);
        for (SubscriptionListener listener : copy)
            listener.onEnabledChanged(this, enabled);
    }

    void setState(int state) {
        int oldState = settings.getSubscriptionState();
        if (state == oldState)
            return;
        // Saved before notifying, so a listener that calls isActive already sees the new state.
        settings.setSubscriptionState(state);
        ArrayList<SubscriptionListener> copy = new ArrayList<>(listeners);
        for (SubscriptionListener listener : copy)
            listener.onStateChanged(this, oldState, state);
    }

    /**
     * Takes the state from a loaded inventory: active while either product is owned.
     */
    public void updateState(Inventory inventory) {
        // Example: an inventory holding only the yearly product gives STATE_ACTIVE; one holding
        // neither gives STATE_INACTIVE, which also ends a subscription the store no longer
        // reports.
        setState(inventory.hasPurchase(SKU_MONTH) || inventory.hasPurchase(SKU_YEAR)
                ? STATE_ACTIVE : STATE_INACTIVE);
    }

    /**
     * Records the outcome of a purchase flow: only a successful one with a purchase activates.
     */
    public void handlePurchase(BillingResult result, Purchase purchase) {
        // A failed or cancelled flow never lowers the state; only a later inventory can do that.
        if (result.isSuccess() && purchase != null)
            setState(STATE_ACTIVE);
    }

    /**
     * Asks the store again through the host's billing connection; the answer arrives in
     * updateState. Without a host nothing is asked.
     */
    public void refreshState() {
        if (host != null)
            host.loadInventory(false);
    }

    public void refreshIfStale(Refreshable screen) {
        // The screen argument is not read; a re-query happens only while the stored state is
        // active, which lets a lapsed subscription turn inactive.
        if (isActive())
            refreshState();
    }

    public void setHost(BillingHost host) {
        this.host = host;
    }

    public void addListener(SubscriptionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SubscriptionListener listener) {
        listeners.remove(listener);
    }

    public String getMonthlyPrice() {
        return monthlyPrice;
    }

    public void setMonthlyPrice(String price) {
        monthlyPrice = price;
    }

    public String getYearlyPrice() {
        return yearlyPrice;
    }

    public void setYearlyPrice(String price) {
        yearlyPrice = price;
    }
}
