package app.model;

import app.util.Preconditions;

import java.io.Serializable;
import java.util.Date;

/**
 * A currency. The index must pass isValidIndex. The code, name and date must be non-null, and the
 * symbol is not checked.
 */
public class Tag implements Serializable {

    public final int index;
    public final String code;
    public final String symbol;
    public final String name;

    public Tag(int index, String code, String symbol, String name, float rate, Date date) {
        Preconditions.checkArgument(Tag.isValidIndex(index));
        Preconditions.checkNotNull(code);
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(date);
        this.index = index;
        this.code = code;
        this.symbol = symbol;
        this.name = name;
        this.code.toLowerCase();
        this.name.toLowerCase();
    }

    /**
     * Accepts 1 to 153 inclusive. TagGroup uses the same range.
     */
    public static boolean isValidIndex(int currencyId) {
        return currencyId >= 1 && currencyId <= 153;
    }
}
