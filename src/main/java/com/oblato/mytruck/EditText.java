/*
 * Exposes TruckEditText in this package under the name EditText, passing each of the three
 * standard view constructors straight through to it.
 */
package com.oblato.mytruck;

import android.content.Context;
import android.util.AttributeSet;

import com.oblato.mytruck.customViews.TruckEditText;

public class EditText extends TruckEditText {
    public EditText(Context context) {
        super(context);
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
