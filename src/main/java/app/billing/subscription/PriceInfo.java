/*
 * Holds one product id with its store price text, which is shown as given and never parsed into a
 * number.
 */
package app.billing.subscription;

/**
 * The store's details of one product: its id and its price text.
 */
public class PriceInfo {

    String sku;
    String price;

    public PriceInfo(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
