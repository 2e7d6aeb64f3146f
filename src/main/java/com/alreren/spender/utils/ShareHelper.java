/*
 * Builds a send intent and always routes it through the system chooser; one shared instance, made
 * on first use, serves all callers.
 */
package com.alreren.spender.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Shares a text, with an optional title and image, through the apps the user picks.
 */
public class ShareHelper {
    private static ShareHelper instance;

    public static ShareHelper getInstance() {
        if (instance == null) {
            instance = new ShareHelper();
        }
        return instance;
    }

    public void share(String text, Uri image, Activity activity) {
        share(text, null, image, activity);
    }

    public void share(String text, String title, Uri image, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(image != null ? "image/*" : "text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (title != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        if (image != null) {
            intent.putExtra(Intent.EXTRA_STREAM, image);
        }
        // The chooser's title is the share title, which is null when the three-argument overload
        // is used.
        activity.startActivity(Intent.createChooser(intent, title));
    }
}
