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

    public static boolean isEqual(String first, String second) {
        return areEqual(first, second);
    }

    public static boolean isSameEmail(String first, String second) {
        return areEqual(first, second);
    }

    public static boolean matchesUserId(String userId, String currentUserId) {
        return areEqual(userId, currentUserId);
    }

    public static boolean matchesUserKey(String userKey, String currentUserKey) {
        return areEqual(userKey, currentUserKey);
    }

    public static boolean passwordsMatch(String password, String repeatedPassword) {
        return areEqual(password, repeatedPassword);
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String sanitize(String text) {
        return text == null ? "" : text.trim();
    }
}
