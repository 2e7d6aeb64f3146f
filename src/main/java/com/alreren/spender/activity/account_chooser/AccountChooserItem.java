/*
 * Models one chooser row: a separator, a total row with an amount and currency label, or an
 * account row wrapping an account. The constructor used fixes the type.
 */
package com.alreren.spender.activity.account_chooser;

import app.model.Expense;
import com.alreren.spender.utils.AmountFormatter;

public class AccountChooserItem {
    static final int TYPE_SEPARATOR = 0;
    static final int TYPE_SUM = 1;
    static final int TYPE_ACCOUNT = 2;

    public final int type;
    public float total;
    public final Expense account;
    public String name;

    public AccountChooserItem() {
        type = TYPE_SEPARATOR;
        total = 0f;
        account = null;
    }

    public AccountChooserItem(float total, String currency) {
        type = TYPE_SUM;
        this.total = total;
        account = null;
        name = currency;
    }

    public AccountChooserItem(Expense account) {
        type = TYPE_ACCOUNT;
        total = 0f;
        this.account = account;
    }

    /**
     * Formats the total, then appends a space and the name. With no name, the label ends in a
     * trailing space.
     */
    public String getLabel() {
        return AmountFormatter.format(total) + " " + (name != null ? name : "");
    }

}
