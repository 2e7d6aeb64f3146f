package app.model;

import java.util.Date;

/**
 * Holds an amount and a count. None of the arguments is checked.
 */
public class DatedCount {

    public final float amount;
    public final int count;

    public DatedCount(float amount, int count, Date date) {
        this.amount = amount;
        this.count = count;
    }
}
