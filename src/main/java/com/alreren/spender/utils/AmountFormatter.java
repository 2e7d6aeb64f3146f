/*
 * Applies three DecimalFormat patterns with the same US symbols, so the output never depends on
 * the device locale.
 */
package com.alreren.spender.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats amounts for display (grouped, two decimals at most) and for editing (plain digits that
 * Float.parseFloat reads back).
 */
public class AmountFormatter {
    static final DecimalFormatSymbols SYMBOLS = DecimalFormatSymbols.getInstance(Locale.US);

    public static String format(float amount) {
        // Example: 1234.5f gives "1,234.5"; formatAmount gives "1,234.50" and formatPlain gives
        // "1234.5", with no grouping, so it parses back.
        return new DecimalFormat("#,##0.##", SYMBOLS).format(amount);
    }

    public static String formatAmount(float amount) {
        return new DecimalFormat("#,##0.00", SYMBOLS).format(amount);
    }

    public static String formatPlain(float amount) {
        return new DecimalFormat("0.##", SYMBOLS).format(amount);
    }
}
