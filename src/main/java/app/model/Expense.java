/*
 * Immutable expense record holding a row id, title, currency id, code, symbol, rate and amount.
 * getFormattedAmount and getDisplayLabel both render the amount through AmountFormatter.format,
 * and only the label appends the currency symbol.
 */
package app.model;

import com.alreren.spender.utils.AmountFormatter;

import java.util.Locale;

public class Expense {

    public final float amount;
    public final long rowId;
    public final String title;
    public final int currencyId;
    public final String currencyCode;
    public final String currencySymbol;
    public final float rate;

    public Expense(long rowId, String title, int currencyId, String currencyCode, String currencySymbol, float rate, float offset, float amount, int sequence) {
        this.rowId = rowId;
        this.title = title;
        this.currencyId = currencyId;
        this.currencyCode = currencyCode;
        this.currencySymbol = currencySymbol;
        this.rate = rate;
        this.amount = amount;
    }

    public String getFormattedAmount() {
        // Gives the bare formatted amount with no currency symbol, unlike getDisplayLabel.
        return AmountFormatter.format(amount);
    }

    /**
     * A null currency symbol prints as an empty string, so the label then ends with the amount and
     * a trailing space.
     */
    public String getDisplayLabel() {
        // The amount is formatted before String.format sees it, so "%s %s" only joins two ready
        // strings with one space.
        return String.format(
                Locale.getDefault(),
                "%s %s",
                AmountFormatter.format(amount),
                (currencySymbol == null ? "" : currencySymbol)
        );
    }
}
