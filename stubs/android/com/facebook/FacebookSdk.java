// Stand-in for the Facebook SDK's initialisation (facebook-core does not start here: resource clash, network, blocked thread).
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    /**
     * Does nothing; the real call starts the SDK.
     */
    public static void sdkInitialize(Context applicationContext) {
    }
}
