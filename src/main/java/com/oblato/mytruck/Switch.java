/*
 * Adds no behaviour to TruckSwitch. It only forwards the three standard view constructors, so it
 * can be created from code or inflated under this package name.
 */
package com.oblato.mytruck;

import android.content.Context;
import android.util.AttributeSet;

import com.oblato.mytruck.customViews.TruckSwitch;

public class Switch extends TruckSwitch {
    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Switch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
