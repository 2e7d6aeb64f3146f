/*
 * Holds the product id of one bought item, the key Inventory files it under.
 */
package app.billing.subscription;

/**
 * One product the user has bought.
 */
public class Purchase {

    String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
