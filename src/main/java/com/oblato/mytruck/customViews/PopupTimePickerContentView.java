/*
 * Wraps a TimePicker so a popup can open it on a given hour and minute and hand the chosen time
 * back in an intent. setStartIntent only acts after onFinishInflate has found the picker.
 */
package com.oblato.mytruck.customViews;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TimePicker;

import com.oblato.mytruck.R;

/**
 * Custom View for Popup time picker. It contains one popup window picker
 */
public class PopupTimePickerContentView extends PopupContentView {
    private static final String TAG = "PopupTimePickerContentView";
    public static final String EXTRA_SELECTED_MINUTE = "com.oblato.mytruck.selectedMinute";
    public static final String EXTRA_SELECTED_HOUR = "com.oblato.mytruck.selectedHour";
    public static final String EXTRA_CHOSEN_MINUTE = "com.oblato.mytruck.choosenMinute";
    public static final String EXTRA_CHOSEN_HOUR = "com.oblato.mytruck.choosenHour";

    private TimePicker mPicker;

    public PopupTimePickerContentView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public void setStartIntent(Intent intent){
        // A missing extra defaults to 0, so a bare intent opens on midnight.
        int currentMinute = intent.getIntExtra(EXTRA_CHOSEN_MINUTE, 0);
        int currentHour = intent.getIntExtra(EXTRA_CHOSEN_HOUR, 0);
        if (mPicker != null) {
            // The 12- or 24-hour display follows the device setting each time the popup starts.
            mPicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
            mPicker.setCurrentMinute(currentMinute);
            mPicker.setCurrentHour(currentHour);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mPicker = (TimePicker) findViewById(R.id.popup_picker);

        // Blocking descendant focus stops the inner fields from taking keyboard focus.
        mPicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
    }

    @Override
    public Intent getResultIntent() {
        Intent resultIntent = new Intent();
        // TimePicker reports the hour as 0–23 whatever the display mode, so callers get 24-hour
        // values.
        resultIntent.putExtra(EXTRA_SELECTED_MINUTE, mPicker.getCurrentMinute());
        resultIntent.putExtra(EXTRA_SELECTED_HOUR, mPicker.getCurrentHour());
        return resultIntent;
    }
}
