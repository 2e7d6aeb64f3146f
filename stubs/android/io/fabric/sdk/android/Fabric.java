// Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: starts no kit.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /**
     * Ignores the context and kits and starts nothing; the real Fabric.with initialises each kit.
     */
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
