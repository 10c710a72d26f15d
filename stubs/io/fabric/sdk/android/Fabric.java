package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Fabric SDK (not served by any registry): it keeps the kits the app starts and
 * sends nothing anywhere.
 */
public class Fabric {

    private static Fabric sInstance;

    private final Context mContext;
    private final List<Object> mKits;

    private Fabric(Context context, Object[] kits) {
        mContext = context.getApplicationContext();
        mKits = Collections.unmodifiableList(Arrays.asList(kits));
    }

    public static synchronized Fabric with(Context context, Object... kits) {
        sInstance = new Fabric(context, kits);
        return sInstance;
    }
}
