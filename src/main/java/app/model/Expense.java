package app.model;

import com.alreren.spender.utils.AmountFormatter;

import java.util.Locale;

/**
 * Fields are public final, so an Expense cannot change after it is built.
 */
public class Expense {

    public final float amount;
    public final long rowId;
    public final String title;
    public final int categoryId;
    public final String note;
    public final String currencyCode;
    public final float rate;

    public Expense(long rowId, String title, int categoryId, String note, String currencyCode, float rate, float realRate, float amount, int currencyId) {
        this.rowId = rowId;
        this.title = title;
        this.categoryId = categoryId;
        this.note = note;
        this.currencyCode = currencyCode;
        this.rate = rate;
        this.amount = amount;
    }

    public String getFormattedAmount() {
        return AmountFormatter.format(amount);
    }

    /**
     * A null currency code prints as an empty string, so the label then ends with the amount and a
     * trailing space.
     */
    public String getDisplayLabel() {
        return String.format(
                Locale.getDefault(),
                "%s %s",
                AmountFormatter.format(amount),
                (currencyCode == null ? "" : currencyCode)
        );
    }
}
