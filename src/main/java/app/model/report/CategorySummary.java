package app.model.report;

import java.io.Serializable;

/**
 * Immutable per-category row of a report. Every field is final and is set once by the constructor.
 */
public class CategorySummary implements Serializable {
    public final long categoryId;
    public final String categoryName;
    public final int icon;
    /**
     * - value amount.
     */
    public final float total;
    public final String color;
    public final String currency;

    public CategorySummary(long categoryId, int iconId, String categoryName,
                           int icon, float min, float max, String currency,
                           String color) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.icon = icon;
        // total takes the max argument.
        this.total = max;
        this.color = color;
        this.currency = currency;

    }
}
