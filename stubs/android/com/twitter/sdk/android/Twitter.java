// Stand-in for the Twitter Kit for Fabric, which no registry serves: does nothing.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.TwitterAuthConfig;

public class Twitter {

    /**
     * Ignores the config; the real kit keeps it.
     */
    public Twitter(TwitterAuthConfig authConfig) {
    }
}
