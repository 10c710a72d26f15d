/*
 * Adds no behaviour to TruckToggleButton. It only forwards the three standard view constructors,
 * so it can be created in code or inflated from layouts under this package name.
 */
package com.oblato.mytruck;

import android.content.Context;
import android.util.AttributeSet;

import com.oblato.mytruck.customViews.TruckToggleButton;

public class ToggleButton extends TruckToggleButton {
    public ToggleButton(Context context) {
        super(context);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
