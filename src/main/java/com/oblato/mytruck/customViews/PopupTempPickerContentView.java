/*
 * Shows one wheel of localized temperatures from ParkingClimateTimer.LOW_TEMP to HIGH_TEMP, places
 * it on the caller's value and returns the picked temperature. setStartIntent does nothing until
 * onFinishInflate has found the picker.
 */
package com.oblato.mytruck.customViews;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import com.oblato.mytruck.LocalizerUtil;
import com.oblato.mytruck.R;
import com.oblato.mytruck.longrangeservice.models.ParkingClimateTimer;

/**
 * Custom View for Popup temperature picker. It contains one popup window picker
 */
public class PopupTempPickerContentView extends PopupContentView {
    private static final String TAG = "PopupTempPickerContentView";
    public static final String EXTRA_SELECTED_TEMP = "com.oblato.mytruck.selectedTemp";
    public static final String EXTRA_CHOSEN_VALUE = "com.oblato.mytruck.choosenValue";

    private NumberPicker mPicker;

    public PopupTempPickerContentView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public void setStartIntent(Intent intent){
        // A missing extra gives 0. With wrapping off, NumberPicker clamps out-of-range values, so
        // such a start lands on the nearest end.
        int value = intent.getIntExtra(EXTRA_CHOSEN_VALUE, 0);
        if (mPicker != null)
            mPicker.setValue(value);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mPicker = (NumberPicker)findViewById(R.id.popup_picker);

        // Builds seventeen labels, one per step from LOW_TEMP. NumberPicker expects one label per
        // value from min to max, so this count has to equal HIGH_TEMP - LOW_TEMP + 1.
        String[] displayValues = new String[17];
        for (int c = 0; c<displayValues.length; c++) {
            displayValues[c] = LocalizerUtil.formatLocalizedTemperature(ParkingClimateTimer.LOW_TEMP+c, getContext());
        }

        mPicker.setMinValue(ParkingClimateTimer.LOW_TEMP);
        mPicker.setMaxValue(ParkingClimateTimer.HIGH_TEMP);
        mPicker.setDisplayedValues(displayValues);
        mPicker.setWrapSelectorWheel(false);
        mPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    @Override
    public Intent getResultIntent() {
        Intent resultIntent = new Intent();
        // The value is the temperature itself, not a label index, because the range starts at
        // LOW_TEMP.
        resultIntent.putExtra(EXTRA_SELECTED_TEMP, mPicker.getValue());
        return resultIntent;
    }

}
