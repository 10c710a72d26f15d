/*
 * Three static factory methods each build a Typeface from a font file in the app's assets, using
 * the context's AssetManager and a path relative to the assets folder.
 */
package com.oblato.mytruck;

import android.content.Context;
import android.graphics.Typeface;

public class MyTruckTypeface {

    public static Typeface createVolvoSans(Context context) {
            return Typeface.createFromAsset(context.getAssets(), "fonts/volvosru_v15.ttf");
    }


    public static Typeface createVolvoSansBold(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/VolvoSanLigBol_0.ttf");
    }

    public static Typeface createVolvoBroad(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/VolvoBroadPro.otf");
    }

}
