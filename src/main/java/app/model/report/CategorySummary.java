package app.model.report;

import java.io.Serializable;

/**
 * Immutable per-category row of a report. Every field is final and is set once by the constructor.
 */
public class CategorySummary implements Serializable {
    public final long categoryId;
    public final String categoryName;
    public final int count;
    /**
     * - value amount.
     */
    public final float total;
    public final String color;

    public CategorySummary(long categoryId, int iconId, String categoryName,
                           int count, float min, float max, String currency,
                           String color) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.count = count;
        // total takes the max argument.
        this.total = max;
        this.color = color;

    }
}
