// Stand-in for Google Play services App Indexing (not on Maven Central): builds a plain holder, reaches nothing.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {

    /**
     * Ignores all four arguments and returns an empty Action; the library's Action keeps them.
     */
    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action();
    }
}
