package app.model;

import java.util.Date;

/**
 * Holds a conversion rate and its precision. None of the arguments is checked.
 */
public class DatedCount {

    public final float rate;
    public final int precision;

    public DatedCount(float rate, int precision, Date date) {
        this.rate = rate;
        this.precision = precision;
    }
}
