// Stand-in for the Twitter Kit's credentials holder, which no registry serves.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    /**
     * Keeps neither key nor secret, unlike the real holder.
     */
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
