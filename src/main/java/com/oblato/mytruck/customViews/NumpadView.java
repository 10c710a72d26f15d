package com.oblato.mytruck.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.Space;

import com.oblato.mytruck.R;

/**
 * Keypad of three columns: digits 1-9, then an empty cell, 0 and an erase key. It builds its own
 * keys, so the layout only declares the view itself.
 */
public class NumpadView extends GridLayout implements View.OnClickListener {

    public interface NumpadViewListener {
        void onKey(String key);
        void onErase();
    }

    private NumpadViewListener mListener;

    public NumpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColumnCount(3);
        // Each character is one cell, filled row by row: 1-3, 4-6 and 7-9, then a blank cell and 0
        // before the erase key, giving four rows of three.
        for (String key : "123456789 0".split("")) {
            // The space becomes an empty Space so that 0 lands in the middle column.
            addKey(key.equals(" ") ? new Space(context) : createKey(key, key));
        }
        // The erase key has no tag, which is how onClick tells it from the digits.
        addKey(createKey(context.getString(R.string.numpadErase), null));
    }

    private Button createKey(String text, String digit) {
        Button key = new Button(getContext());
        key.setText(text);
        // The tag is the string passed to onKey; a null tag marks the erase key.
        key.setTag(digit);
        key.setOnClickListener(this);
        return key;
    }

    private void addKey(View key) {
        // Width 0 with weight 1 shares each row equally between its three keys.
        LayoutParams params = new LayoutParams(spec(UNDEFINED), spec(UNDEFINED, 1f));
        params.width = 0;
        addView(key, params);
    }

    public void setListener(NumpadViewListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        // Key presses are ignored while no listener is set.
        if (mListener == null) {
            return;
        }
        if (view.getTag() == null) {
            mListener.onErase();
        } else {
            // The digit arrives as a one-character string, so the listener appends text rather
            // than numbers.
            mListener.onKey((String) view.getTag());
        }
    }
}
