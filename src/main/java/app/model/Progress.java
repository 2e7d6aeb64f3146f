/*
 * Serializable record of how much of a total has been spent. compareTo orders records by
 * getPercentSpent and breaks ties by getRemaining in reverse. getDisplayText prints the remaining
 * whole amount followed by the unit.
 */
package app.model;

import java.io.Serializable;
import java.util.Locale;

public class Progress implements Serializable, Comparable<Progress> {

    public final long id;
    public final float total;
    public final float spent;
    public final String name;
    public final String unit;

    public Progress(long id, int itemType, String name, int image, float total, float spent, String unit, String symbol) {
        this.id = id;
        this.name = name;
        this.total = total;
        this.spent = spent;
        this.unit = unit;
    }

    public int getRemaining() {
        // Each float is cut toward zero before the subtraction, so total 10.9 and spent 3.2 give
        // 10 - 3 = 7.
        return (int) total - (int) spent;
    }

    @Override
    public int compareTo(Progress another) {
        // getPercentSpent is called again for each comparison rather than cached, and a higher
        // spent share sorts later.
        if (this.getPercentSpent() > another.getPercentSpent()) {
            return 1;
        } else if (this.getPercentSpent() < another.getPercentSpent()) {
            return -1;
        }
        // With equal percentages the larger remaining sorts first, for example remaining 50 before
        // remaining 20.
        if (this.getRemaining() > another.getRemaining()) {
            return -1;
        } else if (this.getRemaining() < another.getRemaining()) {
            return 1;
        }
        return 0;
    }

    public String getDisplayText() {
        // With a null unit the text is the number and a trailing space, for example "7 ".
        return String.format(
                Locale.getDefault(),
                "%d %s",
                this.getRemaining(),
                (this.unit == null ? "" : this.unit)
        );
    }

    public float getPercentSpent() {
        // A zero total returns 0 instead of dividing. Spent 25 of total 200 gives 12.5.
        return total != 0 ? (spent / total) * 100f : 0f;
    }
}
