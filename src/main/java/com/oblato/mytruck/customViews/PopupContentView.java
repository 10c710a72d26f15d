package com.oblato.mytruck.customViews;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The base class for popup dialog content.
 *
 * Subclasses provide custom UI; they receive the start intent and return a result intent.
 */
public class PopupContentView extends LinearLayout {
    /**
     * Only the XML constructor exists, so this view must be inflated from a layout.
     */
    public PopupContentView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Receives the intent the popup was started with.
     * This can be used to initialize the content.
     */
    public void setStartIntent(final Intent startIntent) {
    };

    /**
     * @return the result intent of this content, empty by default.
     */
    public Intent getResultIntent() {
        // A new empty intent every call, so the popup always returns a non-null result.
        return new Intent();
    }
}
