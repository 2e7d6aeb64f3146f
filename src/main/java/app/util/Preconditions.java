/*
 * Collects one-line guards that throw unchecked exceptions without messages: argument checks throw
 * IllegalArgumentException, state checks IllegalStateException, and null checks
 * NullPointerException.
 */
package app.util;

import com.alreren.spender.utils.ThreadGuard;

/**
 * Argument and state checks used across the app. Each throws when its condition fails.
 */
public final class Preconditions {
    private Preconditions() {
    }

    public static void checkArgument(boolean condition) {
        if (!condition)
            throw new IllegalArgumentException();
    }

    public static void checkState(boolean condition) {
        if (!condition)
            throw new IllegalStateException();
    }

    /**
     * Returns the reference, so the check can sit inline in an assignment.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null)
            throw new NullPointerException();
        return reference;
    }

    /** A row id: 0 for a row not stored yet, positive once stored. */
    public static void checkId(long id) {
        // Zero passes, so unsaved rows are accepted; checkPositive is the stricter test for stored
        // rows.
        checkArgument(id >= 0);
    }

    public static void checkPositive(long value) {
        checkArgument(value > 0);
    }

    public static void checkNonNegative(long value) {
        checkArgument(value >= 0);
    }

    public static void checkNotMainThread() {
        // Throws IllegalStateException when called on the UI thread, for work that must run in the
        // background.
        checkState(!ThreadGuard.isMainThread());
    }
}
