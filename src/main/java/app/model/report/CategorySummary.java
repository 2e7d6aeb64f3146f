/*
 * Immutable, serializable summary of one category in a report: its id, name, icon resource and
 * summed value, with the currency in two string forms.
 */
package app.model.report;

import java.io.Serializable;

public class CategorySummary implements Serializable {
    public final long categoryId;
    public final String categoryName;
    public final int icon;
    /**
     * - value amount.
     */
    public final float total;
    public final String currencyCode;
    public final String currency;

    /**
     * The constructor takes currency before currencyCode, the reverse of the field order, so
     * positional callers must keep that order.
     */
    public CategorySummary(long categoryId, int itemType, String categoryName,
                           int icon, float budget, float total, String currency,
                           String currencyCode) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.icon = icon;
        this.total = total;
        this.currencyCode = currencyCode;
        this.currency = currency;

    }
}
