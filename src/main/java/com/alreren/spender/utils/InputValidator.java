/*
 * Wraps Android text helpers so that null input gives false or an empty string instead of
 * throwing.
 */
package com.alreren.spender.utils;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Null-safe text comparisons and checks of user input.
 */
public class InputValidator {
    public static boolean areEqual(String first, String second) {
        return TextUtils.equals(first, second);
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String sanitize(String text) {
        // Example: null gives "", and "  a b " gives "a b".
        return text == null ? "" : text.trim();
    }
}
