// Stand-in for the Play billing service helper (IabHelper shape): no store is reached; it answers unpaid.
package app.common.core.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;

import app.billing.subscription.BillingResult;
import app.billing.subscription.Inventory;
import app.billing.subscription.PriceInfo;
import app.billing.subscription.Purchase;

public class BillingHelper {

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onInventoryLoaded(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onResult(BillingResult result, Purchase purchase);
    }

    static boolean purchaseApproved;
    static final HashSet<String> ownedSkus = new HashSet<>();

    /**
     * For tests only: with true, a purchase flow ends paid and the store keeps the purchase; with
     * false, the store is back to unpaid and owns nothing.
     */
    public static void setPurchaseApproved(boolean approved) {
        purchaseApproved = approved;
        if (!approved)
            ownedSkus.clear();
    }

    public BillingHelper(Context context) {
    }

    public void startSetup(SetupListener listener) {
        // Reports success at once, on the caller's thread, without reaching any store; the Play
        // billing helper it imitates first binds to the billing service and reports later.
        if (listener != null)
            listener.onSetupFinished(new BillingResult(0, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, InventoryListener listener) {
        Inventory inventory = new Inventory();
        for (String sku : ownedSkus)
            inventory.addPurchase(new Purchase(sku));
        if (querySkuDetails) {
            inventory.addSkuDetails(new PriceInfo("com.alreren.spender.premium_features_month", "$1.99"));
            inventory.addSkuDetails(new PriceInfo("com.alreren.spender.premium_features_year", "$9.99"));
        }
        listener.onInventoryLoaded(new BillingResult(0, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener) {
        if (!purchaseApproved) {
            listener.onResult(new BillingResult(-1005, "User canceled."), null);
            return;
        }
        ownedSkus.add(sku);
        listener.onResult(new BillingResult(0, "Success"), new Purchase(sku));
    }

    /**
     * Always false, so no activity result is ever treated as a purchase result here; the real
     * helper handles its own request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
