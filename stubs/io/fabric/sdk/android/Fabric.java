package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric SDK (not served by any registry): it takes the kits the app starts and
 * sends nothing anywhere.
 */
public class Fabric {

    /**
     * Kits and context are ignored here, unlike Fabric, which initializes the kits.
     */
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
