/*
 * Turns a millisecond timestamp into a time-of-day string, through one instance made on first use.
 */
package com.alreren.spender.utils;

import android.content.Context;

import java.util.Date;

/**
 * Formats the time of a list row in the device's 12 or 24 hour style.
 */
public class AccountFormatter {
    private static AccountFormatter instance;

    public static AccountFormatter getInstance() {
        if (instance == null) {
            instance = new AccountFormatter();
        }
        return instance;
    }

    public String formatTime(Context context, long time) {
        // The format is fetched on every call, so a changed device setting applies to the next
        // row.
        return android.text.format.DateFormat.getTimeFormat(context).format(new Date(time));
    }
}
