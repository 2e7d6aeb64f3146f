/*
 * Collects what one store query returned into two maps keyed by product id, which
 * SubscriptionManager and the screens then look up.
 */
package app.billing.subscription;

import java.util.HashMap;

/**
 * What the store knows of the user: the products bought and the details (prices) of the products
 * on sale.
 */
public class Inventory {

    final HashMap<String, Purchase> purchases = new HashMap<>();
    final HashMap<String, PriceInfo> skuDetails = new HashMap<>();

    public void addPurchase(Purchase purchase) {
        // Keyed by product id, so a second purchase with the same id replaces the first.
        purchases.put(purchase.getSku(), purchase);
    }

    public void addSkuDetails(PriceInfo priceInfo) {
        skuDetails.put(priceInfo.getSku(), priceInfo);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    /**
     * Null when the store gave no details for the product.
     */
    public PriceInfo getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
