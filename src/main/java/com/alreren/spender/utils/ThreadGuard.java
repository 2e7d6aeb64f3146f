/*
 * A thread with no Looper gets null here, so it counts as not the main thread.
 */
package com.alreren.spender.utils;

import android.os.Looper;

/**
 * Tells whether the caller runs on the main (UI) thread.
 */
public class ThreadGuard {
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
