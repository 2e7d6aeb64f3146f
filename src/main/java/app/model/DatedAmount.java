/*
 * Pairs a date with a float amount; both fields are final and set once by the constructor.
 */
package app.model;

import java.util.Date;

public class DatedAmount {

    public final Date date;
    public final float amount;

    public DatedAmount(int currencyId, float rate, Date date) {
        this.amount = rate;
        this.date = date;
    }
}
