/*
 * Sets an EditText's font from the typeface attribute of the TruckTextView styleable, using the
 * fonts MyTruckTypeface creates. Only the constructors with an AttributeSet read the attribute,
 * after the superclass is set up; the context-only one keeps the default font.
 */
package com.oblato.mytruck.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.oblato.mytruck.MyTruckTypeface;
import com.oblato.mytruck.R;

public class TruckEditText extends EditText {


	
	public TruckEditText(Context context) {
		super(context);
	}
	
	public TruckEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		handleAttributes(context, attrs);
	}
	
	public TruckEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		handleAttributes(context, attrs);
	}
	
	/**
	 * Visits only the attributes present in the XML, so leaving out typeface keeps the stock font.
	 * recycle releases the pooled TypedArray and must come after the last read.
	 */
	private void handleAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TruckTextView);
	
		final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i)
        {
            int attr = a.getIndex(i);
            switch (attr)
            {
                case R.styleable.TruckTextView_typeface:
                	String typefaceName = a.getString(i);
                	setAttributedTypeface(context, typefaceName);
                    break;
            }
        }
        a.recycle();
	}
	
	/**
	 * Only "sans_bold", "sans" and "broad" select a font; any other value, including null, changes
	 * nothing. On a match the paint is also set to antialias and to use subpixel text.
	 */
	private void setAttributedTypeface(Context context, String typefaceName) {
    	// custom fonts are not loaded in the layout editor
    	if (isInEditMode()) {
    		return;
    	}

		Typeface typeface = null;
		if ("sans_bold".equals(typefaceName)) {
			typeface = MyTruckTypeface.createVolvoSansBold(context);
		} else if ("sans".equals(typefaceName)) {
			typeface = MyTruckTypeface.createVolvoSans(context);
		} else if ("broad".equals(typefaceName)) {
			typeface = MyTruckTypeface.createVolvoBroad(context);
		}
		if (typeface != null) {
			setTypeface(typeface);
			getPaint().setAntiAlias(true);
			getPaint().setSubpixelText(true);
		}

	}
}
