/*
 * Offers a two-step recurrence choice for a parking climate timer: the first wheel chooses
 * one-time or repeating, and the second lists the options for that mode, taken from a static map.
 * onFinishInflate finds and sets up both wheels, and setStartIntent can then put them on a given
 * recurrence. The mode wheel's listener rebuilds the second wheel whenever the mode changes.
 * getResultIntent turns the two wheel positions back into a recurrence. onFinishInflate also reads
 * the wheels' private paints by reflection to shrink their text, and onInterceptTouchEvent applies
 * that size again on each touch.
 */
package com.oblato.mytruck.customViews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.oblato.mytruck.LocalizerUtil;
import com.oblato.mytruck.R;
import com.oblato.mytruck.longrangeservice.models.ParkingClimateTimer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Custom View for Popup recurrence picker. It contains a repeat picker and a selection picker
 */
public class PopupRecurrencePickerContentView extends PopupContentView {
    /**
     * Both extra keys hold the same string, so the starting value and the result travel under the
     * same key name.
     */
    public static final String EXTRA_SELECTED_RECURRENCE = "com.oblato.mytruck.choosenValue";
    public static final String EXTRA_CHOSEN_RECURRENCE = "com.oblato.mytruck.choosenValue";
    private static final String TAG = "PopupRecurrencePickerContentView";

    /**
     * The id is used as the mode wheel's value, and picker values are turned back into constants
     * by indexing values(). Each id must therefore equal its ordinal (ONCE 0, REPEAT 1).
     */
    public enum TimerRecurrenceRepeat {
        ONCE(0),
        REPEAT(1);

        private final int id;

        TimerRecurrenceRepeat(int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }
    }

    /**
     * Multiplies the wheel paint's own text size and truncates to whole pixels. For example, a
     * 40px paint becomes (int) 32.8 = 32.
     */
    private static final double NUMBERPICKER_TEXT_REDUCTION_FACTOR = 0.82;

    private NumberPicker mPickerRepeat;
    private NumberPicker mPickerSelection;
    private EditText mPickerRepeatEditText;
    private EditText mPickerSelectionEditText;
    /**
     * Holds the reduced sizes and the paints read in onFinishInflate. A paint stays null and its
     * size stays 0 when that reflection lookup fails.
     */
    private int mPickerRepeatTextSize = 0;
    private Paint mPickerRepeatPaint;
    private int mPickerSelectionTextSize = 0;
    private Paint mPickerSelectionPaint;


    /**
     * Maps each mode to the options shown on the selection wheel. A list position is the selection
     * wheel's value, so reordering a list changes which recurrence a given index means.
     */
    private static final HashMap<TimerRecurrenceRepeat, List<ParkingClimateTimer.Recurrence>> mRecurrencePickers = new HashMap<>();

    static {
        // A one-time timer picks a single weekday.
        List<ParkingClimateTimer.Recurrence> onceOptions = new ArrayList<>();
        onceOptions.add(ParkingClimateTimer.Recurrence.MONDAY);
        onceOptions.add(ParkingClimateTimer.Recurrence.TUESDAY);
        onceOptions.add(ParkingClimateTimer.Recurrence.WEDNESDAY);
        onceOptions.add(ParkingClimateTimer.Recurrence.THURSDAY);
        onceOptions.add(ParkingClimateTimer.Recurrence.FRIDAY);
        onceOptions.add(ParkingClimateTimer.Recurrence.SATURDAY);
        onceOptions.add(ParkingClimateTimer.Recurrence.SUNDAY);

        // A repeating timer picks a set of days first, then any single weekday that repeats every
        // week.
        List<ParkingClimateTimer.Recurrence> recurOptions = new ArrayList<>();
        recurOptions.add(ParkingClimateTimer.Recurrence.DAILY);
        recurOptions.add(ParkingClimateTimer.Recurrence.WEEKDAYS);
        recurOptions.add(ParkingClimateTimer.Recurrence.WEEKENDS);
        recurOptions.add(ParkingClimateTimer.Recurrence.MONDAYS);
        recurOptions.add(ParkingClimateTimer.Recurrence.TUESDAYS);
        recurOptions.add(ParkingClimateTimer.Recurrence.WEDNESDAYS);
        recurOptions.add(ParkingClimateTimer.Recurrence.THURSDAYS);
        recurOptions.add(ParkingClimateTimer.Recurrence.FRIDAYS);
        recurOptions.add(ParkingClimateTimer.Recurrence.SATURDAYS);
        recurOptions.add(ParkingClimateTimer.Recurrence.SUNDAYS);

        mRecurrencePickers.put(TimerRecurrenceRepeat.ONCE, onceOptions);
        mRecurrencePickers.put(TimerRecurrenceRepeat.REPEAT, recurOptions);
    }

    public PopupRecurrencePickerContentView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public void setStartIntent(Intent intent){
        String valueString = intent.getStringExtra(EXTRA_CHOSEN_RECURRENCE);
        if (valueString == null) {
            return;
        }
        // An unknown name is only logged, and the wheels keep their current values.
        ParkingClimateTimer.Recurrence value = null;
        try {
            value = ParkingClimateTimer.Recurrence.valueOf(valueString);
        } catch (IllegalArgumentException e) {
            Log.w(TAG,"Tried to open recurrence picker with non recurrence string: " + valueString);
        }

        // Before onFinishInflate has found the wheels there is nothing to set, so a start intent
        // only takes effect after inflation.
        if (mPickerRepeat == null || mPickerSelection == null || value == null) {
            return;
        }

        // The mode is whichever list holds the value, and the two lists share no constants. For
        // example, WEEKENDS sits at index 2 of the REPEAT list, which gives mode value 1 and
        // selection value 2.
        for (TimerRecurrenceRepeat repeat : TimerRecurrenceRepeat.values()) {
            if(mRecurrencePickers.get(repeat).contains(value)){
                mPickerRepeat.setValue(repeat.getId());
                // The selection list has to be swapped to this mode's options before the index is
                // set. Otherwise a repeating index such as 9 would be clamped to the one-time
                // list's maximum of 6.
                setSelectionPickerValues(repeat);
                int selectionIndex = mRecurrencePickers.get(repeat).indexOf(value);
                mPickerSelection.setValue(selectionIndex);
                return;
            }
        }
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Applies the reduced sizes again to the reflected paints on every touch that passes
        // through this view. This is skipped for any paint that reflection could not read.
        if (mPickerSelectionPaint != null) mPickerSelectionPaint.setTextSize(mPickerSelectionTextSize);
        if (mPickerRepeatPaint != null) mPickerRepeatPaint.setTextSize(mPickerRepeatTextSize);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mPickerRepeat = (NumberPicker)findViewById(R.id.popup_picker1);
        mPickerSelection = (NumberPicker)findViewById(R.id.popup_picker2);

        // The mode wheel's values run from 0 to 1, matching the enum ids.
        mPickerRepeat.setMinValue(0);
        mPickerRepeat.setMaxValue(TimerRecurrenceRepeat.values().length-1);
        String[] displayValuesRepeat = new String[TimerRecurrenceRepeat.values().length];
        for (int c = 0; c<displayValuesRepeat.length; c++) {
            displayValuesRepeat[c] = LocalizerUtil.getLocalizedRecurrenceRepeatString(TimerRecurrenceRepeat.values()[c], getContext());
        }
        mPickerRepeat.setDisplayedValues(displayValuesRepeat);
        mPickerRepeat.setWrapSelectorWheel(false);
        // A mode change rebuilds the selection list and puts it back on the first option, so the
        // earlier selection is not kept.
        mPickerRepeat.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                TimerRecurrenceRepeat selected = TimerRecurrenceRepeat.values()[newValue];
                setSelectionPickerValues(selected);
            }
        });
        // A fresh popup opens on one-time with the first weekday selected.
        mPickerRepeat.setValue(TimerRecurrenceRepeat.ONCE.getId());
        setSelectionPickerValues(TimerRecurrenceRepeat.ONCE);
        // Blocking descendant focus keeps each wheel's inner text field from taking focus, so
        // values change only by scrolling.
        mPickerRepeat.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mPickerSelection.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        //Reduce text size in NumberPickers
        try {
            // Reads NumberPicker's private wheel paint and input field by name. If a field is
            // missing, the exception is printed and this wheel keeps its default text size. The
            // text field is sized in pixels because the size was taken from the paint.
            Field mPickerSelectionPaintF = mPickerSelection.getClass().getDeclaredField("mSelectorWheelPaint");
            mPickerSelectionPaintF.setAccessible(true);
            mPickerSelectionPaint = ((Paint)mPickerSelectionPaintF.get(mPickerSelection));
            mPickerSelectionTextSize = (int) (mPickerSelectionPaint.getTextSize() * NUMBERPICKER_TEXT_REDUCTION_FACTOR);
            mPickerSelectionPaint.setTextSize(mPickerSelectionTextSize);

            Field mInputTextSelection = mPickerSelection.getClass().getDeclaredField("mInputText");
            mInputTextSelection.setAccessible(true);
            mPickerSelectionEditText = ((EditText) mInputTextSelection.get(mPickerSelection));
            mPickerSelectionEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mPickerSelectionTextSize);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // The mode wheel is handled in its own try block, so a failure on the selection wheel does
        // not stop this one.
        try {
            Field mPickerRepeatPaintF = mPickerRepeat.getClass().getDeclaredField("mSelectorWheelPaint");
            mPickerRepeatPaintF.setAccessible(true);
            mPickerRepeatPaint = ((Paint) mPickerRepeatPaintF.get(mPickerRepeat));
            mPickerRepeatTextSize = (int) (mPickerRepeatPaint.getTextSize() * NUMBERPICKER_TEXT_REDUCTION_FACTOR);
            mPickerRepeatPaint.setTextSize(mPickerRepeatTextSize);

            Field mInputTextRepeat= mPickerRepeat.getClass().getDeclaredField("mInputText");
            mInputTextRepeat.setAccessible(true);
            mPickerRepeatEditText = ((EditText) mInputTextRepeat.get(mPickerRepeat));
            mPickerRepeatEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mPickerRepeatTextSize);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the selection wheel's labels and range from the mode's option list and leaves it on
     * the first option.
     */
    private void setSelectionPickerValues (TimerRecurrenceRepeat repeat) {
        List<ParkingClimateTimer.Recurrence> targetOptions = mRecurrencePickers.get(repeat);

        // Resetting to 0 first keeps the current value inside a shorter list. Going from repeating
        // (10 entries) to one-time (7 entries) with index 8 selected would otherwise leave a value
        // that has no label.
        mPickerSelection.setValue(0);
        String[] displayValuesSelection = new String[targetOptions.size()];
        for (int c = 0; c<displayValuesSelection.length; c++) {
            displayValuesSelection[c] = LocalizerUtil.getLocalizedRecurrenceStringForPicker(targetOptions.get(c), getContext());
        }
        mPickerSelection.setDisplayedValues(displayValuesSelection);
        mPickerSelection.setMinValue(0);
        mPickerSelection.setMaxValue(targetOptions.size()-1);
        mPickerSelection.setWrapSelectorWheel(false);
        // The wheel ends on value 0, the first option. Both lists hold more than one entry, so the
        // step to 1 stays in range.
        mPickerSelection.setValue(1);
        mPickerSelection.setValue(0);
        invalidate();
    }



    @Override
    public Intent getResultIntent() {
        Intent resultIntent = new Intent();
        // Picker values map back to constants by index: the mode value through values(), and the
        // selection value into that mode's list.
        TimerRecurrenceRepeat selectedRepeat = TimerRecurrenceRepeat.values()[mPickerRepeat.getValue()];
        ParkingClimateTimer.Recurrence selected = mRecurrencePickers.get(selectedRepeat).get(mPickerSelection.getValue());
        // The recurrence goes back as its toString() under the shared key.
        resultIntent.putExtra(EXTRA_SELECTED_RECURRENCE, selected.toString());
        return resultIntent;
    }
}
