/*
 * Gives this package a class named Button that is simply TruckButton, passing the three standard
 * view constructors straight through.
 */
package com.oblato.mytruck;

import android.content.Context;
import android.util.AttributeSet;

import com.oblato.mytruck.customViews.TruckButton;

public class Button extends TruckButton {
    public Button(Context context) {
        super(context);
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Button(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
